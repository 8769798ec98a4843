/*
 * Inherits all of Dialect's LIMIT/OFFSET SQL unchanged and reports the name "gbase".
 */
package com.jalrorio.web.lte.db.dialect;

public class GBaseDialect extends Dialect {

	@Override
	public String dbType() {
		return "gbase";
	}
}
