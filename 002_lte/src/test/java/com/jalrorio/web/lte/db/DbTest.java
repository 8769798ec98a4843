/*
 * Runs the Db facade against several JDBC sources set up once from a generated properties file.
 * One parameterized test repeats the same create, insert, batch, query, page, bean and transaction
 * steps on H2, SQLite, PostgreSQL and MariaDB. The last two need servers on the ports given by
 * PG_PORT and MARIADB_PORT. Other tests cover routing by source name, a failing source stopping
 * initialization, query caching under Const.CACHE_SWITCH, and loading statements from SqlMap.
 */
package com.jalrorio.web.lte.db;

import static java.util.stream.Collectors.joining;
import static org.junit.jupiter.api.Assertions.*;

import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.utils.PropUtil;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DbTest {
	@TempDir
	static Path dir;
	/**
	 * Made unique from nanoTime in base 36, so runs that share the PostgreSQL or MariaDB server do
	 * not collide.
	 */
	static final String T = "dbt" + Long.toString(System.nanoTime(), 36);

	/**
	 * Target of the bean queries: columns name and n fill these properties through the setters.
	 */
	public static class B {
		private String name;
		private int n;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getN() { return n; }
		public void setN(int n) { this.n = n; }
	}

	/**
	 * Each call writes a new temporary properties file and initializes data sources from it, so
	 * the later bad-source test does not overwrite the first file.
	 */
	static void init(String props) throws Exception {
		Path f = Files.createTempFile(dir, "jdbc", ".properties");
		Files.writeString(f, props);
		DbContext.initDataSource(PropUtil.use(f.toFile()));
	}

	static String src(String n, String driver, String url) {
		// Each setting becomes a line "<source>.<key>=<value>", with a pool of two connections per
		// source.
		return Stream.of("datasource=com.zaxxer.hikari.HikariDataSource", "driverClassName=" + driver, "jdbcUrl=" + url,
				"username=lte", "password=lte", "maximumPoolSize=2").map(s -> n + "." + s + "\n").collect(joining());
	}

	static String env(String k, String d) {
		return System.getenv().getOrDefault(k, d);
	}

	@BeforeAll
	static void start() throws Exception {
		String h2 = "org.h2.Driver", mem = "jdbc:h2:mem:dbt;DB_CLOSE_DELAY=-1";
		// MAIN, do and vo share one in-memory H2 database, which DB_CLOSE_DELAY=-1 keeps alive
		// after its last connection closes; h2db and sqlite live in files in dir.
		init("datasources=h2db,sqlite,pg,maria,MAIN,do,vo\nh2db.show_sql=true\n" + src("h2db", h2, "jdbc:h2:" + dir.resolve("h2"))
				+ src("sqlite", "org.sqlite.JDBC", "jdbc:sqlite:" + dir.resolve("s.db"))
				+ src("pg", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:" + env("PG_PORT", "55432") + "/lte")
				+ src("maria", "org.mariadb.jdbc.Driver", "jdbc:mariadb://127.0.0.1:" + env("MARIADB_PORT", "53306") + "/lte")
				+ src("MAIN", h2, mem) + src("do", h2, mem) + src("vo", h2, mem));
	}

	static String rows(List<?> rows) {
		return rows.stream().map(r -> {
			// Accepts either Records or plain maps and joins name and n, so the row ("c", 3)
			// becomes "c3".
			Map<?, ?> m = r instanceof Record ? ((Record) r).getColumns() : (Map<?, ?>) r;
			return "" + m.get("name") + m.get("n");
		}).collect(joining(" "));
	}

	static Record rec(String name, int n) {
		return new Record().set("name", name).set("n", n);
	}

	/**
	 * The column values are the source name, the expected dbType, the expected dialect class and
	 * the auto-increment id DDL for that database.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = { "h2db|h2|H2Dialect|bigint auto_increment primary key",
			"sqlite|sqlite|Sqlite3Dialect|integer primary key autoincrement", "pg|postgresql|PostgreSqlDialect|serial primary key",
			"maria|mysql|MysqlDialect|bigint auto_increment primary key" })
	void facadeOnEachDatabase(String ds, String type, String dialect, String idDdl) {
		DbPro db = Db.use(ds);
		assertEquals(type, db.dbType());
		assertEquals(dialect, db.dialect().getClass().getSimpleName());
		db.update("create table " + T + "(id " + idDdl + ", name varchar(20), n int)");
		try {
			String ins = "insert into " + T + "(name, n) values(?, ?)", byName = "select id from " + T + " where name = ?";
			// Both calls return the generated key, which must grow from the first row to the
			// second.
			long k1 = db.insert(ins, "a", 1), k2 = db.save(T, rec("b", 2));
			assertTrue(k2 > k1);
			assertEquals(List.of(k1, k2), List.of(db.stat(byName, "a"), db.stat(byName, "b")));
			db.batch(ins, new Object[][] { { "c", 3 }, { "d", 4 } });
			// Statements run in order, so e is inserted with 5 and then set to 6.
			db.batch(List.of("insert into " + T + "(name, n) values('e', 5)", "update " + T + " set n = 6 where name = 'e'"));
			// Saves f7 and g8, then deletes a and multiplies g's 8 to 80.
			db.batchSave(T, List.of(rec("f", 7), rec("g", 8)), List.of("delete from " + T + " where name = 'a'"),
					List.of("update " + T + " set n = n * 10 where name = 'g'"));
			// The bogus statement fails the whole call, so neither h nor the delete-all stays, as
			// the row checks below show.
			assertThrows(DbException.class, () -> db.batchSave(T, List.of(rec("h", 9)), List.of("delete from " + T), List.of("bogus")));
			// Updates by the id column: b's n becomes 20, and exactly one row changes.
			assertEquals(1, db.update(T, "id", new Record().set("n", 20).set("id", k2)));

			String q = "select name, n from " + T + " where n > ? order by n";
			// At this point n > 0 holds c3 d4 e6 f7 b20 g80.
			assertEquals("c3 d4 e6 f7 b20 g80", rows(db.query(q, (Object) 0)));
			assertEquals(6, db.stat("select count(*) from " + T + " where n > ?", 0));
			// Going by these assertions, the middle int picks the key case: 0 keeps the database's
			// labels (upper case on H2), 1 upper-cases them, and -1 matches keys ignoring case.
			assertEquals(ds.equals("h2db") ? "[NAME, N]" : "[name, n]", db.query(q, 0, 0).get(0).getColumnNames().toString());
			assertEquals("[NAME, N]", db.query(q, 1, 0).get(0).getColumnNames().toString());
			assertEquals("c", db.query(q, -1, 0).get(0).get("Name"));
			assertEquals("c3 d4", rows(db.queryTop(q, 2, -1, 0)));
			assertEquals("c", db.read(q, 0).getStr("NAME"));
			// A query with no rows reads as null.
			assertNull(db.read(q, 100));
			assertEquals("c", db.findFirst(q, 0).get("name"));
			assertEquals("c3 d4 e6 f7 b20 g80", rows(db.find(q, 0)));

			// Page(0, 2, 0) asks for the first two rows; the total of 0 is replaced by the counted
			// 6.
			Page<Record> p = db.page(q, new Page<>(0, 2, 0), 0);
			assertEquals("6 c3 d4", p.getRecordsTotal() + " " + rows(p.getData()));
			// A total of 99 passed in is kept as it is, while the rows still start at offset 2.
			p = db.page(q, new Page<>(2, 2, 99), 0);
			assertEquals("99 e6 f7", p.getRecordsTotal() + " " + rows(p.getData()));
			// The page's sort column and direction order the rows, because this query has no order
			// by of its own.
			p = db.page("select name, n from " + T + " where n > ?", new Page<>(0, 2, 0, "n", "desc"), 0);
			assertEquals("6 g80 b20", p.getRecordsTotal() + " " + rows(p.getData()));
			p = db.page(q, new Page<>(0, 2, 0), 100);
			assertEquals("0 ", p.getRecordsTotal() + " " + rows(p.getData()));
			// Offset 4 and size 2 over the six rows give b20 g80.
			Page<Map<String, Object>> fp = db.findPage(q, 4, 2, 0);
			assertEquals("6 b20 g80", fp.getRecordsTotal() + " " + rows(fp.getData()));

			assertEquals("c", db.read(B.class, q, 0).getName());
			assertEquals(6, db.query(B.class, q, 0).size());
			// Offset 5 and size 1 reach the last row, g80.
			assertEquals(80, db.page(B.class, q, 5, 1, 0).getData().get(0).getN());

			String up = "update " + T + " set n = n + 1 where name = 'c'", c = "select n from " + T + " where name = 'c'";
			// The lambda returns true, so the update that raises c from 3 to 4 is committed.
			assertTrue(db.tx(() -> db.update(up) == 1 && db.stat(c) == 4));
			// A false result rolls the update back.
			assertFalse(db.tx(() -> db.update(up) == 0));
			assertThrows(IllegalStateException.class, () -> db.tx(() -> {
				db.update(up);
				throw new IllegalStateException();
			}));
			assertEquals(4, db.stat(c));
		} finally {
			db.update("drop table " + T);
		}
	}

	@Test
	void facadesRouteAndBadSourceStopsStart() {
		// The facades resolve to the lower-case names main, do and vo, although the source was
		// declared as MAIN.
		assertEquals(List.of(DbPro.use("main"), DbPro.use("do"), DbPro.use("vo")), List.of(Db.use(), DbDo.use(), DbVo.use()));
		// IFEXISTS=TRUE on a file that does not exist makes H2 refuse to open it, so
		// initialization throws.
		assertThrows(DbException.class, () -> init("datasources=bad,late\n" + src("bad", "org.h2.Driver", "jdbc:h2:" + dir.resolve("none")
				+ ";IFEXISTS=TRUE") + src("late", "org.h2.Driver", "jdbc:h2:mem:late")));
		assertNull(DbPro.use("bad"));
		// late comes after bad and is not registered either, so initialization stops at the first
		// failing source.
		assertNull(DbPro.use("late"));
	}

	@Test
	void cacheSwitch() throws Exception {
		// CACHE_SWITCH is private, so it is set by reflection; the old value is restored in
		// finally.
		Field f = Const.class.getDeclaredField("CACHE_SWITCH");
		f.setAccessible(true);
		boolean old = f.getBoolean(null);
		String t = "c" + T, q = "select n from " + t + " where n > ?";
		Db.update("create table " + t + "(n int)");
		Db.update("insert into " + t + " values(1)");
		try {
			for (boolean on : new boolean[] { true, false }) {
				f.setBoolean(null, on);
				// A fresh key per pass ("dbttrue", "dbtfalse") keeps one pass from seeing the
				// other's cached result.
				int before = Db.queryCache("dbt" + on, q, 0).size();
				Db.update("insert into " + t + " values(9)");
				// With the switch on, the second call returns the cached size despite the new row;
				// with it off, it sees one more row.
				assertEquals(on, before == Db.queryCache("dbt" + on, q, 0).size());
			}
			f.setBoolean(null, true);
			// The table now holds 1, 9, 9: the same key with parameter 0 gives 3 rows, and with 1
			// gives 2, so parameters take part in the cache key.
			assertEquals(List.of(3, 2), List.of(Db.queryCache("dbtKey", q, 0).size(), Db.queryCache("dbtKey", q, 1).size()));
			assertEquals(1, ((Number) Db.findFirstCache("dbtKey", q, 0).get("n")).intValue());
			Db.use("h2db").update("create table " + t + "(n int)"); // the same table and query on another source
			String count = "select count(*) from " + t;
			// The same key and SQL on h2db give 0, not the main source's cached 3, so cached
			// entries are kept apart by source.
			assertEquals(List.of(3L, 0L), List.of(Db.statCache("dbtSrc", count), Db.use("h2db").statCache("dbtSrc", count)));
		} finally {
			f.setBoolean(null, old);
			Db.update("drop table " + t);
			Db.use("h2db").update("drop table if exists " + t);
		}
	}

	@Test
	void sqlMap() {
		// Loading with "pg" adds no dbt.plain entry, while "h2db" below does.
		SqlMap.loadSql(DbTest.class, "dbt", "pg");
		assertNull(SqlMap.get("dbt.plain"));
		SqlMap.loadSql(DbTest.class, "dbt", "h2db");
		assertTrue(SqlMap.keySet().containsAll(List.of("dbt.plain", "dbt.ftl")));
		assertEquals("h2db", SqlMap.getDs("dbt.ftl"));
		// Without a map, getSql returns the text with its #name# markers as they are.
		assertEquals("select '#name#' as v, #n# as n", SqlMap.getSql("dbt.plain"));
		Map<String, Object> m = Map.of("name", "x", "n", 12345);
		assertEquals("select 'x' as v, 12345 as n", SqlMap.getSql("dbt.plain", m));
		// The ftl entry is a template that renders with the map's values.
		assertEquals("select 'big' as v, 12345 as n", SqlMap.getSql("dbt.ftl", m));
		Record r = Db.use(SqlMap.getDs("dbt.ftl")).read(SqlMap.getSql("dbt.ftl", m));
		assertEquals("big12345", r.getStr("v") + r.getStr("n"));
		// Rendering the template without n throws DbException.
		assertThrows(DbException.class, () -> SqlMap.getSql("dbt.ftl", Map.of("name", "x"))); // no n for the template
		SqlItem other = new SqlItem();
		SqlMap.add("dbt.plain", other);
		// Adding under a key that is already loaded does not replace the stored item.
		assertNotSame(other, SqlMap.get("dbt.plain"));
	}
}
