/*
 * Inherits all of Dialect's LIMIT/OFFSET SQL unchanged and reports the name "sqlite", not
 * "sqlite3".
 */
package com.jalrorio.web.lte.db.dialect;

public class Sqlite3Dialect extends Dialect {

	@Override
	public String dbType() {
		return "sqlite";
	}
}
