package com.jalrorio.web.lte.db.dialect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The SQL that differs between databases. Paging here is LIMIT / OFFSET, which PostgreSQL, MySQL,
 * MariaDB, H2, SQLite and GBase 8a all take.
 */
public abstract class Dialect {

	/**
	 * The name SqlMap.loadSql puts in the file name: <prefix>_<dbType>.xml.
	 */
	public abstract String dbType();

	/**
	 * A page of sql with the numbers written in, for callers that run it without parameters.
	 */
	public String forPage(int offset, int limit, String sql) {
		return sql + " limit " + limit + " offset " + offset;
	}

	/**
	 * A page of sql ending in two ? parameters, bound after sql's own with pageParams.
	 */
	public String forPage(String sql) {
		return sql + " limit ? offset ?";
	}

	public Object[] pageParams(int offset, int limit) {
		return new Object[] { limit, offset };
	}

	public String forCount(String sql) {
		return "select count(*) from (" + sql + ") t";
	}

	public String forSave(String table, Collection<String> columns) {
		return "insert into " + table + "(" + StringUtils.join(columns, ", ") + ") values("
				+ StringUtils.repeat("?", ", ", columns.size()) + ")";
	}

	/**
	 * Sets every column but the primary key (matched ignoring case); the key's value is the last
	 * parameter.
	 */
	public String forUpdate(String table, String primaryKey, Collection<String> columns) {
		List<String> sets = new ArrayList<String>();
		for (String column : columns) {
			if (!column.equalsIgnoreCase(primaryKey)) {
				sets.add(column + " = ?");
			}
		}
		return "update " + table + " set " + StringUtils.join(sets, ", ") + " where " + primaryKey + " = ?";
	}
}
