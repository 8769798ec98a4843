/*
 * Unit tests of three server parts without HTTP. SearchFilter.parse turns key and value pairs into
 * filters; Actions.init and Actions.destroy must act on the same action instance; ExpCsvContext
 * writes CSV files into a folder it creates under java.io.tmpdir, split at 100000 rows.
 */
package com.jalrorio.web.lte.mvc;

import static org.junit.jupiter.api.Assertions.*;

import com.jalrorio.web.lte.db.Db;
import com.jalrorio.web.lte.db.DbException;
import com.jalrorio.web.lte.db.DbPro;
import com.jalrorio.web.lte.db.dialect.H2Dialect;
import java.nio.charset.Charset;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchExportTest {
	@Test
	void searchFilterParsesEveryOperator() {
		Map<String, Object> m = new LinkedHashMap<>();
		// Each value is the map's size before the put, so the keys get "0" to "7" in order.
		for (String k : "EQ_a LIKE_cell_name GT_b LT_c GTE_d LTE_e GTED_t LIKED_u".split(" ")) m.put(k, "" + m.size());
		m.put("EQ_skip", " ");
		// A blank value is skipped; GTED and LIKED become GTE and LIKE with type D, and a field
		// name keeps the underscores after the first one (cell_name).
		assertEquals("EQ a S 0,LIKE cell_name S 1,GT b S 2,LT c S 3,GTE d S 4,LTE e S 5,GTE t D 6,LIKE u D 7",
				SearchFilter.parse(m).stream().map(f -> f.operator + " " + f.fieldName + " " + f.type + " " + f.value)
						.collect(Collectors.joining(",")));
		assertThrows(IllegalArgumentException.class, () -> SearchFilter.parse(Map.of("nounderscore", "v")));
		assertThrows(IllegalArgumentException.class, () -> SearchFilter.parse(Map.of("NE_a", "v")));
		assertThrows(IllegalArgumentException.class, () -> SearchFilter.parse(Map.of("EQ_first name", "v")));
	}

	public static class Holder {
		static Object destroyed;

		public void init() {
		}

		public void destroy() {
			destroyed = this;
		}
	}

	@Test
	void destroyRunsOnTheInstanceThatInitMade() {
		Actions.add("/sx/holder", Holder.class);
		ConcurrentHashMap<String, Object> acts = new ConcurrentHashMap<>();
		Actions.init("/sx", acts);
		Actions.destroy("/sx", acts);
		// destroy must be called on the instance that init stored under "holder", not on a new
		// one.
		assertSame(acts.get("holder"), Holder.destroyed);
	}

	static void check(Path csv, String name, String head, int lines, String last) throws Exception {
		List<String> l = Files.readAllLines(csv.resolve(name + ".csv"), Charset.forName("GBK"));
		assertEquals(List.of(head, lines, last), List.of(l.get(0), l.size(), l.get(l.size() - 1)), name);
	}

	@Test
	void csvExportSplitsFilesAt100000Rows(@TempDir Path dir) throws Exception {
		JdbcDataSource ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:expcsv;DB_CLOSE_DELAY=-1");
		DbPro.init("expcsv", ds, new H2Dialect(), false);
		String sql = "select x as id, 'n' || x as name from system_range(1, 100001) order by x";
		String tmp = System.getProperty("java.io.tmpdir");
		// java.io.tmpdir is swapped only while begin runs, because begin picks its folder then;
		// finally restores it even if begin throws.
		System.setProperty("java.io.tmpdir", dir.toString());
		ExpCsvContext c;
		try {
			// The "../" in the name does not lead out: the files appear as rep_1 and rep_2 in the
			// csv folder.
			c = ExpCsvContext.begin("../rep", "expcsv");
		} finally {
			System.setProperty("java.io.tmpdir", tmp);
		}
		Map<String, String> head = Map.of("ID", "编号", "NAME", "名称");
		c.expCsv(sql, head);
		c.expBigCsv(sql, "big");
		ExpCsvContext lim = c;
		assertThrows(DbException.class, () -> lim.expBigCsv(sql + " limit 5", "lim")); // its page query fails
		// Export from rows already in memory; these files are numbered from 0.
		c.expCsv(Db.use("expcsv").query(sql), head, "mem");
		Path csv;
		try (var s = Files.list(dir)) {
			csv = s.findFirst().get().resolve("csv");
		}
		try (var s = Files.list(csv)) {
			assertEquals("[big_1.csv, mem_0.csv, mem_1.csv, rep_1.csv, rep_2.csv]",
					s.map(p -> p.getFileName().toString()).sorted().toList().toString());
		}
		for (String n : List.of("rep_", "mem_")) {
			int i = n.equals("rep_") ? 1 : 0;
			// 100001 rows split into 100000 rows plus the header (100001 lines), then one row plus
			// the header.
			check(csv, n + i, "编号,名称", 100001, "100000,n100000");
			check(csv, n + (i + 1), "编号,名称", 2, "100001,n100001");
		}
		// expBigCsv does not split: 100001 rows plus the header, with the column names as headers.
		check(csv, "big_1", "ID,NAME", 100002, "100001,n100001");
	}
}
