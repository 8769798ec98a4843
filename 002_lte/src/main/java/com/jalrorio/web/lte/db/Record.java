package com.jalrorio.web.lte.db;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One row as a map of column name to value, in column order. Rows read with colCase -1 keep the
 * database's case in their names but are looked up case-insensitively.
 */
public class Record implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> columns = new LinkedHashMap<String, Object>();

	public Map<String, Object> getColumns() {
		return columns;
	}

	public Record setColumnsMap(Map<String, Object> columns) {
		this.columns = columns;
		return this;
	}

	public Set<String> getColumnNames() {
		return columns.keySet();
	}

	public Object get(String column) {
		return columns.get(column);
	}

	public String getStr(String column) {
		Object value = columns.get(column);
		return value == null ? null : value.toString();
	}

	public Record set(String column, Object value) {
		columns.put(column, value);
		return this;
	}
}
