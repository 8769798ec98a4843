package com.jalrorio.web.lte.db.dialect;

/**
 * Pages with ROWNUM, which Oracle numbers before the outer filter, so the upper bound goes inside
 * and the lower bound outside.
 */
public class OracleDialect extends Dialect {

	@Override
	public String dbType() {
		return "oracle";
	}

	@Override
	public String forPage(int offset, int limit, String sql) {
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= "
				+ (offset + limit) + ") where rownum_ > " + offset;
	}

	@Override
	public String forPage(String sql) {
		return "select * from (select row_.*, rownum rownum_ from (" + sql + ") row_ where rownum <= ?) where rownum_ > ?";
	}

	@Override
	public Object[] pageParams(int offset, int limit) {
		return new Object[] { offset + limit, offset };
	}
}
