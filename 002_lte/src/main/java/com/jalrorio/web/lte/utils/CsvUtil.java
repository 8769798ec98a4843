/*
 * Writes lists of maps or Records as CSV rows to any Appendable. It also reads GBK-encoded CSV
 * files whose first row is a header, either as the list of header names or as one Record per data
 * row. Both readers lower-case header names. On an IOException they log it and return the list
 * built so far, which is empty when the file could not be opened.
 */
package com.jalrorio.web.lte.utils;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.db.Record;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.util.IOUtils;

/**
 * 导出csv文件（已测试--table导出、List<Map> 导出）
 */
public class CsvUtil {

	private static Logger log = Logger.getLogger(CsvUtil.class);
	/**
	 * withHeader() with no names takes the file's first record as the header, so it never comes
	 * back as data; both readers share this format.
	 */
	private static CSVFormat userFormat = CSVFormat.EXCEL
			.withHeader()
			.withDelimiter(',');
	/**
	 * 将list<Object>类型，封装为csv文件
	 * 
	 * @param out
	 * @param headers
	 *            csv表头
	 * @param data
	 *            业务数据 map 或 record的list
	 * @param columns
	 *            Object映射
	 * @throws IOException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void expCSV(Appendable out, List headers, List data, List columns)
			throws IOException {
		// This printer has no header of its own, so only the headers argument gives a title row.
		CSVPrinter printer = new CSVPrinter(out,
				CSVFormat.EXCEL
						.withDelimiter(','));
		try {
			if (headers != null && !headers.isEmpty()) {
				printer.printRecord(headers);
			}
			if (data != null && !data.isEmpty()) {
				Iterator itr = data.iterator();
				while (itr.hasNext()) {
					Object obj = itr.next();
					if (obj != null) {
						if (obj instanceof Map) {
							Map objmap = (Map) obj;
							// columns picks and orders the values; a key the map lacks adds null.
							if (columns != null && !columns.isEmpty()) {
								List tmp = new ArrayList();
								for (int i = 0; i < columns.size(); i++) {
									tmp.add(objmap.get(columns.get(i)));
								}
								printer.printRecord(tmp);
							} else {
								// Without columns, the row follows the map's own iteration order.
								printer.printRecord(objmap.values());
							}
						} else if (obj instanceof Record) {
							Record objrecord = (Record) obj;
							Map<String, Object> map = objrecord.getColumns();
							if (columns != null && !columns.isEmpty()) {
								List tmp = new ArrayList();
								for (int i = 0; i < columns.size(); i++) {
									tmp.add(objrecord.get(columns.get(i) + ""));
								}
								printer.printRecord(tmp);
							} else {
								printer.printRecord(map.values());
							}
						} else {
							// Any other element becomes a one-column row, and null elements print
							// nothing.
							printer.printRecord(new Object[] { obj });
						}
					}
					printer.flush();
				}
			}
		} finally {
			printer.close();
		}
	}
	
	/**
	 * 读取csv文件的表头信息
	 * @param file
	 * @return
	 */
	public static List<String> header(File file)
	{
		List<String> list = new ArrayList<>();
		CSVParser parser = null;
		try {
			//读取文件
			parser = CSVParser.parse(file, Charset.forName("GBK"), userFormat);
			Map<String, Integer> map = parser.getHeaderMap();
			//获取表头
			for(String head : map.keySet())	{
				list.add(head.toLowerCase());
			}
		} catch (IOException e) {
			log.error("CsvUtil->header, read csv file failt："+e, e);
		}
		finally {
			IOUtils.closeQuietly(parser);
		}
		return list;
	}
	
	/**
	 * 返回csv中的数据
	 * @param file
	 * @return
	 */
	public static List<Record> readCsv(File file)
	{
		List<Record> datas = new ArrayList<>();
		CSVParser parser = null;
		try {
			//读取文件
			parser = CSVParser.parse(file, Charset.forName("GBK"), userFormat);
			List<CSVRecord> list = parser.getRecords();
			Map<String, Integer> map = parser.getHeaderMap();
			//获取csv数据
			for(CSVRecord record : list)	{
				Record rd = new Record();
				for(String header : map.keySet()) {
					// The value is read with the header as written in the file but stored under
					// its lowercase form, so Name becomes the key name.
					rd.set(header.toLowerCase(), record.get(header));
				}
				datas.add(rd);
			}
		} catch (IOException e) {
			log.error("CsvUtil->header, read csv file failt："+e, e);
		}
		finally {
			IOUtils.closeQuietly(parser);
		}
		return datas;
	}
	
}
