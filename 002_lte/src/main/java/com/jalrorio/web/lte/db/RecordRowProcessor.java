package com.jalrorio.web.lte.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.dbutils.BasicRowProcessor;

/**
 * Adds to toMap (case-insensitive keys) the two case-sensitive maps of RecordHandler and
 * RecordListHandler: column labels as the database gives them, or upper-cased.
 */
public class RecordRowProcessor extends BasicRowProcessor {

	public Map<String, Object> toNativeMap(ResultSet rs) throws SQLException {
		return toMap(rs, false);
	}

	public Map<String, Object> toUpperMap(ResultSet rs) throws SQLException {
		return toMap(rs, true);
	}

	private Map<String, Object> toMap(ResultSet rs, boolean upper) throws SQLException {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int cols = rsmd.getColumnCount();
		for (int i = 1; i <= cols; i++) {
			String name = rsmd.getColumnLabel(i);
			if (name == null || name.length() == 0) {
				name = rsmd.getColumnName(i);
			}
			result.put(upper ? name.toUpperCase(Locale.ENGLISH) : name, rs.getObject(i));
		}
		return result;
	}
}
