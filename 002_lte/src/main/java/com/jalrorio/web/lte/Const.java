/*
 * Holds fixed names, paths and limits shared across the web layer, plus settings that
 * Activator.start fills from configuration when the bundle starts. The changeable fields are
 * package-private and are exposed read-only through static accessors; until start runs, they keep
 * the defaults shown here.
 */
package com.jalrorio.web.lte;

import java.util.Arrays;
import java.util.List;

public final class Const {
	public static final String ENCODING = "UTF-8";

	public static final String VIEW_PATH = "/WEB-INF/view";
	public static final String CONTEXT_PATH = "";
	public static final String SCH_PREFIX = "sch_";

	public static final List<String> IGNORE = Arrays.asList("static/", "geoserver/");
	public static final List<String> IGNORE_EXTS = Arrays.asList("js", "html", "jpg" ,"png", "doc", "docx", "xls", "xlsx", "pdf", "zip", "rar", "7z", "bmp", "gif", "ico" );

	public static final String LOGIN_USER = "LOGIN_USER";
	public static final String RE_LOGIN_ERROR = "RE_LOGIN_ERROR";

	public static final String MENUS = "MENUS";
	public static final String CITY = "CITIES";
	public static final String CITY_ID = "CITY_ID";

	public static final String DESENSITIZATION = "DESENSITIZATION";

	public static final String LOGIN_URL = "/sys/login";
	public static final int CONNECTION_TIMEOUT = 10000;
	
	/**
	 * DB_CITY comes from db_city in jdbc.properties, TILE_TYPE, TILE_URL and GIS_CFG come from
	 * gis.json, and the rest come from web.properties.
	 */
	static boolean DB_CITY = false;
	static boolean CACHE_SWITCH = false;
	static int PORT = 8080;
	static String INDEX_URL = "/index";
	static String TILE_TYPE = "h2";
	static String TILE_URL;
	static String GIS_CFG;
	
	public static boolean dbCity(){
		return DB_CITY;
	}

	public static boolean cacheSwitch(){
		return CACHE_SWITCH;
	}
	public static int port(){
		return PORT;
	}
	public static String indexUrl(){
		return INDEX_URL;
	}

	public static String tileType(){
		return TILE_TYPE;
	}
	public static String tileUrl(){
		return TILE_URL;
	}
	public static String gisCfg(){
		return GIS_CFG;
	}

}
