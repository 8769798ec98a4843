/*
 * Inherits all of Dialect's LIMIT/OFFSET SQL unchanged and reports the name "postgresql".
 */
package com.jalrorio.web.lte.db.dialect;

public class PostgreSqlDialect extends Dialect {

	@Override
	public String dbType() {
		return "postgresql";
	}
}
