/*
 * Inherits all of Dialect's LIMIT/OFFSET SQL unchanged and reports the name "mysql".
 */
package com.jalrorio.web.lte.db.dialect;

public class MysqlDialect extends Dialect {

	@Override
	public String dbType() {
		return "mysql";
	}
}
