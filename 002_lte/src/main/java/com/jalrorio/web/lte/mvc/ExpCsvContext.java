/*
 * Exports query results or record lists as GBK-encoded CSV files split into numbered parts, then
 * zips the folder and reports where it lies. begin creates <tmpdir>/<id>/csv and fixes the file
 * name. The expCsv and expBigCsv methods each write one or more <name>_<n>.csv files there. end
 * zips the folder and sends the file name and zip path as JSON. Queries run on Db's default source
 * when Const.dbCity() is true, otherwise on the context's ds.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.db.Db;
import com.jalrorio.web.lte.db.DbException;
import com.jalrorio.web.lte.db.Page;
import com.jalrorio.web.lte.db.Record;
import com.jalrorio.web.lte.db.SqlItem;
import com.jalrorio.web.lte.db.SqlMap;
import com.jalrorio.web.lte.utils.CsvUtil;
import com.jalrorio.web.lte.utils.GsonUtil;
import com.jalrorio.web.lte.utils.Idw;
import com.jalrorio.web.lte.utils.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description csv文件导出
 */
public class ExpCsvContext {
   
    private static final Logger log = Logger.getLogger(ExpCsvContext.class);

    /** 导出报文文件名 */
    private String fileName;
    /** 磁盘存储路径 */
    private String basePath;
    /** 数据源 */
    private String ds;
    /** 每个CSV记录数 **/
    private int pageSize = 100000;

	public static ExpCsvContext begin(String fileName, String ds) {
		ExpCsvContext exp = new ExpCsvContext();
		// <tmpdir>/<id>/csv: the zip lands in <tmpdir>/<id>, the folder a download removes.
		String strPath = System.getProperty("java.io.tmpdir")
				+ File.separator + Idw.id() + File.separator + "csv";
		File path = new File(strPath);
		if (!path.exists())
			path.mkdirs();
		// getName strips any directory part, and a blank name falls back to a generated id.
		String name = FilenameUtils.getName(fileName);
		if (StringUtils.isNotBlank(name))
			exp.fileName = name;
		else
			exp.fileName = String.valueOf(Idw.id());
		exp.basePath = strPath;
		exp.ds = ds;
		return exp;
	}

	public void end(ReqContext rc) {
		ZipUtil.zip(basePath);
		Map<String, String> map = new HashMap<String, String>();
		map.put("fileName", fileName);
		map.put("path", basePath + ".zip");
		rc.json(GsonUtil.toJson(map));
	}

	/**
	 * E.g. name "orders" and suffix "2" give <basePath>/orders_2; the writers append ".csv".
	 * getName keeps per-call names inside the folder too.
	 */
	private String csvPath(String name, String suffix) {
		return basePath + File.separator + FilenameUtils.getName(name) + "_" + suffix;
	}

	/**
	 * 
	 * @param sql
	 *            查询SQL
	 * @param headMap
	 *            表头
	 */
	public void expCsv(String sql, Map<String, String> headMap) {
		// Uses the file name fixed in begin.
		expCsv(sql, headMap, fileName);
	}

	/**
	 * 按每50W条分页查询并逐个写入CSV文件
	 * @param sql
	 * @param fileName
	 */
	public void expBigCsv(String sql, String fileName) {
		// All pages share one connection. The page count is the ceiling of the row count divided
		// by page: 1,200,000 rows give 2 full pages plus a remainder, so 3 files, orders_1 to
		// orders_3. Zero rows write no file. Page i uses the dialect's paging at offset
		// (i-1)*page.
		int page = 500000;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = Const.dbCity() ? Db.use().getConn() : Db.use(ds).getConn();
			long totalRow = Const.dbCity() ? Db.use().stat(
					"select count(*) from (" + sql + ") t") : Db.use(ds).stat(
					"select count(*) from (" + sql + ") t");
			int totalPage = (int) (totalRow / page);
			if (totalRow % page != 0) {
				totalPage++;
			}
			if (totalPage > 0) {
				for (int i = 1; i <= totalPage; i++) {
					String sqlPage = Const.dbCity() ? Db.use().dialect()
							.forPage((i - 1) * page, page, sql) : Db.use(ds)
							.dialect().forPage((i - 1) * page, page, sql);
					stmt = conn.prepareStatement(sqlPage);
					rs = stmt.executeQuery();
					expCsv(csvPath(fileName, String.valueOf(i)), rs);
					// Each page's result set and statement are closed before the next are opened;
					// finally closes the connection and whatever is still open.
					rs.close();
					stmt.close();
				}
			}
		} catch (SQLException e) {
			log.error("ExpCsvContext->expBigCsv failt to create csv file and export data:"
					+ e);
			throw new DbException(e);
		} finally {
			DbUtils.closeQuietly(conn, stmt, rs);
		}
	}

	public void expCsv(String sql, Map<String, String> headMap, String fileName) {
		// The first page is fetched on its own because its first record fixes the header's column
		// order and getRecordsTotal gives the total row count.
		Page<?> p = new Page<Object>(0, pageSize, 0);
		Page<Record> page = Const.dbCity() ? Db.use().page(sql, p) : Db.use(ds)
				.page(sql, p);
		List<Record> list = page.getData();
		// An empty result throws IndexOutOfBoundsException here, before any file is written.
		Record first = list.get(0);
		List<String> header = new ArrayList<String>();
		// Each header entry is the headMap value for the column, in the first record's column
		// order. A column missing from headMap gives a null entry, and a null or empty headMap
		// leaves the header empty.
		if (headMap != null && !headMap.isEmpty()) {
			for (String key : first.getColumnNames()) {
				header.add(headMap.get(key));
			}
		}
		expCsv(csvPath(fileName, "1"), header,list);
		// E.g. 250,000 rows give 3 pages. Page 1 is already written, and the loop fetches pages 2
		// and 3 at offsets 100,000 and 200,000, giving files _1 to _3.
		int totalRow = page.getRecordsTotal();
		int totalPage = totalRow / pageSize;
		if (totalRow % pageSize != 0) {
			totalPage++;
		}
		if (totalPage > 1) {
			for (int i = 2; i <= totalPage; i++) {
				p = new Page<Object>((i - 1) * pageSize, pageSize, 0, null, null);
				page = Const.dbCity() ? Db.use().page(sql, p) : Db.use(ds)
						.page(sql, p);
				expCsv(csvPath(fileName, String.valueOf(i)), header, page.getData());
			}
		}
	}

	public void expCsv(List<Record> list, Map<String, String> headMap) {
		expCsv(list, headMap, fileName);
	}

	public void expCsv(List<Record> list, Map<String, String> headMap,
			String fileName) {
		// An empty list throws IndexOutOfBoundsException here; the header rule is the same as for
		// the SQL variant.
		Record first = list.get(0);
		List<String> header = new ArrayList<String>();
		if (headMap != null && !headMap.isEmpty()) {
			for (String key : first.getColumnNames()) {
				header.add(headMap.get(key));
			}
		}
		int totalRow = list.size();
		int totalPage = totalRow / pageSize;
		if (totalRow % pageSize != 0) {
			totalPage++;
		}
		// Chunks are numbered from 0, unlike the SQL variants: 250,000 records give _0 (0 to
		// 99,999), _1 and _2 (200,000 to 249,999).
		for (int i = 0; i < totalPage; i++) {
			List<Record> subList = list.subList(i * pageSize, Math.min((i + 1) * pageSize, totalRow));
			expCsv(csvPath(fileName, String.valueOf(i)), header,
					subList);
		}
	}

	public void expCsv(String sqlKey, Map<String, Object> condMap,
			Map<String, String> headMap) {
		// The parsed statement runs on this context's data source through expCsv, not on the
		// item's own data source.
		SqlItem item = SqlMap.get(sqlKey);
		String sql = item.parse(condMap);
		expCsv(sql, headMap);
	}

	public void expCsv(String sqlKey, Map<String, Object> condMap,
			Map<String, String> headMap, String fileName) {
		SqlItem item = SqlMap.get(sqlKey);
		String sql = item.parse(condMap);
		expCsv(sql, headMap, fileName);
	}

	/**
	 * Written as GBK. On IOException the failure is logged and thrown.
	 */
	private void expCsv(String path, List<String> header, List<Record> list) {
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(path + ".csv"),
					Charset.forName("GBK"));

			CsvUtil.expCSV(out, header, list, null);
		} catch (IOException e) {
			log.error("ExpCsvContext->expCSV, failt to create CSV! "
					+ e.getMessage());
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	/**
	 * Header comes from column labels (aliases), then all remaining rows; flushed before close. A
	 * failure is logged and thrown.
	 */
	private void expCsv(String path, ResultSet rs) {
		CSVPrinter printer = null;
		OutputStreamWriter out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(path + ".csv"),
					Charset.forName("GBK"));
			// Excel's CSV dialect with an explicit comma delimiter.
			printer = new CSVPrinter(out, CSVFormat.EXCEL.withDelimiter(','));
			ResultSetMetaData meta = rs.getMetaData();
			List<String> list = new ArrayList<String>();
			int len = meta.getColumnCount();
			for (int i = 1; i <= len; i++) {
				list.add(meta.getColumnLabel(i));
			}
			printer.printRecord(list.toArray());
			printer.printRecords(rs);
			printer.flush();
		} catch (IOException e) {
			log.error("ExpCsvContext->expCSV, failt to create CSV! " + e);
			throw new RuntimeException(e);
		} catch (SQLException e) {
			log.error("ExpCsvContext->expCSV, failt to create CSV! " + e);
			throw new DbException(e);
		} finally {
			IOUtils.closeQuietly(printer);
			IOUtils.closeQuietly(out);
		}
	}

}
