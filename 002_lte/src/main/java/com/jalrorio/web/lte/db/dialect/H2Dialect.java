/*
 * Inherits all of Dialect's LIMIT/OFFSET SQL unchanged and reports the name "h2".
 */
package com.jalrorio.web.lte.db.dialect;

public class H2Dialect extends Dialect {

	@Override
	public String dbType() {
		return "h2";
	}
}
