/*
 * Fixed data-source names; DbContext matches configured names against them ignoring case, and
 * callers pick sources by them through Db.use or DbDo.use.
 */
package com.jalrorio.web.lte.db;

public interface DSType {

	public static final String MAIN = "main";
	public static final String DO_LTE = "do";
	public static final String VO_LTE = "vo";
	public static final String DO_23G = "23g";
	public static final String TB = "tb";

	public static final String H2LOG = "h2log";
}
