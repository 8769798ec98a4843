/*
 * Static entry point for database work that sends each query, paging, stored-procedure, insert,
 * update, batch, save and transaction call to a DbPro picked by use(). use() chooses a
 * city-specific data source when the city switch is on and the current request's session holds a
 * city id, and otherwise uses the VO_LTE source. Each static method calls use() again, so the
 * target database is worked out per call, not fixed when the class loads.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.mvc.ReqContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DbVo {

	/**
	 * All three conditions must hold to pick the city source: Const.dbCity() is true, a request
	 * context exists, and the session holds a CITY_ID value. If any one fails, the call falls
	 * through to VO_LTE; for example, a city id "A1" in the session becomes the config name passed
	 * to DbPro.use("A1").
	 */
	public static DbPro use() {
		if (Const.dbCity()) {
			ReqContext rc = ReqContext.get();
			// Without a request context there is no session to read, so this check sends the call
			// to the default source instead of dereferencing null.
			if (Objects.nonNull(rc)) {
				String cityId = rc.sessionAttr(Const.CITY_ID);
				if (Objects.nonNull(cityId))
					return DbPro.use(cityId);
			}
		}
		// Default source used whenever no city-specific config name could be found.
		return DbPro.use(DSType.VO_LTE);
	}

	/**
	 * @param configName the configName of database
	 */
	public static DbPro use(String configName) {
		// The given config name goes straight to DbPro and skips the city rule in use().
		return DbPro.use(configName);
	}

	public static <T> T read(Class<T> beanClass, String sql, Object... paras){
		// Because use() runs again here, a change to the session's city id between two calls makes
		// them hit different databases.
		return use().read(beanClass, sql, paras);
	}
	
	public static <T> T readCache(Class<T> beanClass, String region, String sql, Object... paras){
		// The region is handed to DbPro unchanged; this class adds no caching of its own.
		return use().readCache(beanClass, region, sql, paras);
	}

	public static <T> List<T> query(Class<T> beanClass, String sql, Object... paras){
		return use().query(beanClass, sql, paras);
	}

	public static <T> List<T> queryCache(Class<T> beanClass, String region, String sql, Object... paras){
		return use().queryCache(beanClass, region, sql, paras);
	}

	public static <T> Page<T> page(Class<T> beanClass, String sql, Page<T> page, Object... paras){
		return use().page(beanClass, sql, page, paras);
	}

	public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sql, Page<T> page, Object... paras){
		return use().pageCache(beanClass, region, sql, page, paras);
	}

	public static <T> Page<T> page(Class<T> beanClass, String sql, int offset, int limit, Object... paras){
		// This overload takes offset and limit directly instead of a Page object; both are passed
		// through as given.
		return use().page(beanClass, sql, offset, limit, paras);
	}

	public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sql, int offset, int limit, Object... paras){
		return use().pageCache(beanClass, region, sql, offset, limit, paras);
	}

	// Method for record --------------------------------------------------------------------------
	public static Record read(String sql, Object... paras){
		return use().read(sql, paras);
	}
	
	public static Record readCache(String region, String sql, Object... paras){
		return use().readCache(region, sql, paras);
	}

	public static List<Record> query(String sql, Object... paras){
		return use().query(sql, paras);
	}
	
    public static List<Record> query(final String sql,final Integer colCase ,final Object... params){
    	// colCase is passed through. The Record handlers in this package read -1 as the default
    	// map, 0 as the native map and any other value as upper-case keys.
    	return use().query(sql, colCase, params);
    }

	public static List<Record> queryCache(String region, String sql, Object... paras){
		return use().queryCache(region, sql, paras);
	}
	
	public static List<Record> queryTop(String sql, Integer top, Integer colCase, Object... paras) {
		// top and colCase are both forwarded; this class does not limit rows or change keys
		// itself.
		return use().queryTop(sql, top, colCase, paras);
	}

	public static Page<Record> page(String sql, Page<?> page, Object... paras){
		return use().page(sql, page, paras);
	}

	public static Page<Record> pageCache(String region, String sql, Page<?> page, Object... paras){
		return use().pageCache(region, sql, page, paras);
	}

	public static Page<Record> page(String sql, int offset, int limit, Object... paras){
		return use().page(sql, offset, limit, paras);
	}

	public static Page<Record> pageCache(String region, String sql, int offset, int limit, Object... paras){
		return use().pageCache(region, sql, offset, limit, paras);
	}

	public static Map<String, Object> findFirst(String sql, Object... paras){
		return use().findFirst(sql, paras);
	}

	public static Map<String, Object> findFirstCache(String region, String sql, Object... paras){
		return use().findFirstCache(region, sql, paras);
	}

	public static List<Map<String, Object>> find(String sql, Object... paras){
		return use().find(sql, paras);
	}

	public static List<Map<String, Object>> findCache(String region, String sql, Object... paras){
		return use().findCache(region, sql, paras);
	}

	public static Page<Map<String, Object>> findPage(String sql, Page page, Object... paras){
		return use().findPage(sql, page, paras);
	}

	public static Page<Map<String, Object>> findPageCache(String region, String sql, Page<?> page, Object... paras){
		return use().findPageCache(region, sql, page, paras);
	}

	public static Page<Map<String, Object>> findPage(String sql, int offset, int limit, Object... paras){
		return use().findPage(sql, offset, limit, paras);
	}

	public static Page<Map<String, Object>> findPageCache(String region, String sql, int offset, int limit, Object... paras){
		return use().findPageCache(region, sql, offset, limit, paras);
	}

	public static long stat(String sql, Object... paras){
		return use().stat(sql, paras);
	}
	
	public static long statCache(String region, String sql, Object... paras){
		return use().statCache(region, sql, paras);
	}

    public static int proc(String sql, Object... paras){
    	// Returns the int result from DbPro.proc, while the overloads below return the rows as
    	// Records or beans.
    	return use().proc(sql, paras);
    }

    public static List<Record> procList(String sql, Object... paras){
    	return use().procList(sql, paras);
    }

    public static List<Record> procListCache(String region, String sql, Object... paras){
    	return use().procListCache(region, sql, paras);
    }
    
    public static <T> List<T> proc(Class<T> beanClass, String sql, Object... paras){
    	return use().proc(beanClass, sql, paras);
    }

    public static <T> List<T> procCache(Class<T> beanClass, String region, String sql, Object... paras){
    	return use().procCache(beanClass, region, sql, paras);
    }
    
	public static long insert(String sql, Object... paras) {
		// insert returns a long and update returns an int, as DbPro reports them.
		return use().insert(sql, paras);
	}

	public static int update(String sql, Object... paras){
		return use().update(sql, paras);
	}
	
	public static int[] batch(String sql, Object[][] paras){
		// Each inner array of paras is one parameter set for the same SQL statement, and the
		// returned array comes straight from DbPro.
		return use().batch(sql, paras);
	}
	
	public static int[] batch(List<String> sqlList){
		return use().batch(sqlList);
	}

	// Methods of Record Support
	public static long save(String tableName, Record record) {
		return use().save(tableName, record);
	}

	public static int[] batchSave(String tableName, List<Record> recordList){
		return use().batchSave(tableName, recordList);
	}

	public static int update(String tableName, String primaryKey, Record record){
		return use().update(tableName, primaryKey, record);
	}

	// Methods of Db -------------------------------------------------------
	public static boolean tx(IAtom atom) {
		// The atom runs on the DbPro picked at this moment; any DbVo calls made inside the atom
		// resolve their data source again through use().
		return use().tx(atom);
	}
}
