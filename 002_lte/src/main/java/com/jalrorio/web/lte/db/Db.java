/*
 * Static facade over the database layer: each query and update method takes the DbPro returned by
 * use() and forwards its arguments unchanged to the DbPro method of the same name, returning that
 * result as is. So every such call goes to the source held in DbPro.MAIN unless the caller first
 * picks another through use(dsType). The overloads differ in how rows come back (mapped to a bean
 * class, as Record, or as Map) and in whether paging is given as a Page object or as start and
 * length. Each *Cache variant adds a region string that is passed straight through.
 */
package com.jalrorio.web.lte.db;

import java.util.List;
import java.util.Map;

public class Db {
	/**
	 * Returns the DbPro.MAIN field directly rather than looking a source up by name; every static
	 * helper below calls this on each invocation, so none of them reaches another source.
	 */
	public static DbPro use() {
        return DbPro.MAIN;
    }
	
    /**
     * Picks a source by name, such as DSType.VO_LTE or a city id registered by
     * DbContext.initCityDb; the returned DbPro offers the same methods the static helpers here
     * forward to.
     */
    public static DbPro use(String dsType) {
        return DbPro.use(dsType);
    }
	
	/**
	 * Maps the result to beanClass; the Record overload further down takes the same SQL and params
	 * but no class.
	 */
	public static <T> T read(Class<T> beanClass, String sql, Object... params) {
        return use().read(beanClass, sql, params);
    }
	
	/**
	 * Same as read with a region name added; region is handed to DbPro untouched and Db does no
	 * caching itself.
	 */
	public static <T> T readCache(Class<T> beanClass, String region, String sql, Object... params) {
        return use().readCache(beanClass, region, sql, params);
    }

    public static <T> List<T> query(Class<T> beanClass, String sql, Object... params) {
        return use().query(beanClass, sql, params);
    }

    public static <T> List<T> queryCache(Class<T> beanClass, String region, String sql, Object... params) {
        return use().queryCache(beanClass, region, sql, params);
    }
    
    /**
     * This form takes an existing Page and returns a Page of the same element type; the int form
     * below takes start and length instead.
     */
    public static <T> Page<T> page(Class<T> beanClass, String sqlWithParam, Page<T> beanPage, Object... params) {
        return use().page(beanClass, sqlWithParam, beanPage, params);
    }
    
    public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sqlWithParam, Page<T> beanPage, Object... params) {
        return use().pageCache(beanClass, region, sqlWithParam, beanPage, params);
    }

    /**
     * start and length are passed on unchanged; there is no range check here, so zero or negative
     * values reach DbPro as given.
     */
    public static <T> Page<T> page(Class<T> beanClass, String sqlWithParam, int start, int length, Object... params) {
        return use().page(beanClass, sqlWithParam, start, length, params);
    }

    public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sqlWithParam, int start, int length,
            Object... params) {
        return use().pageCache(beanClass, region, sqlWithParam, start, length, params);
    }

	public static Record read(String sql, Object... params) {
        return use().read(sql, params);
    }

	public static Record readCache(String region, String sql, Object... params) {
        return use().readCache(region, sql, params);
    }
    
    public static List<Record> query(String sql, Object... params) {
        return use().query(sql, params);
    }
    
    /**
     * colCase is an Integer, so null can be passed and reaches DbPro unchanged.
     */
    public static List<Record> query(String sql, Integer colCase, Object... params) {
        return use().query(sql, colCase, params);
    }

    public static List<Record> queryCache(String region, String sql, Object... params) {
        return use().queryCache(region, sql, params);
    }

    /**
     * top and colCase are both Integers forwarded as given, so either may be null when DbPro
     * receives it.
     */
    public static List<Record> queryTop(String sql, Integer top, Integer colCase, Object... params) {
        return use().queryTop(sql, top, colCase, params);
    }
    
    /**
     * Accepts a Page of any element type (Page<?>) yet returns Page<Record>, so the caller's page
     * object need not match the row type.
     */
    public static Page<Record> page(String sql, Page<?> beanPage, Object... params) {
        return use().page(sql, beanPage, params);
    }
    
    public static Page<Record> pageCache(String region, String sql, Page<?> beanPage, Object... params) {
        return use().pageCache(region, sql, beanPage, params);
    }
    
    public static Page<Record> page(String sql, int start, int length, Object... params) {
        return use().page(sql, start, length, params);
    }

    public static Page<Record> pageCache(String region, String sql, int start, int length, Object... params) {
        return use().pageCache(region, sql, start, length, params);
    }

    public static Map<String, Object> findFirst(String sql, Object... params) {
        return use().findFirst(sql, params);
    }

    public static Map<String, Object> findFirstCache(String region, String sql, Object... params) {
        return use().findFirstCache(region, sql, params);
    }
    
    public static List<Map<String, Object>> find(String sql, Object... params) {
        return use().find(sql, params);
    }
    
    public static List<Map<String, Object>> findCache(String region, String sql, Object... params) {
        return use().findCache(region, sql, params);
    }
    
    /**
     * Takes a raw Page while findPageCache takes Page<?>; both hand the object on as is.
     */
    public static Page<Map<String, Object>> findPage(String sqlWithParam, Page beanPage, Object... params) {
        return use().findPage(sqlWithParam, beanPage, params);
    }
    
    public static Page<Map<String, Object>> findPageCache(String region, String sqlWithParam, Page<?> beanPage, Object... params) {
        return use().findPageCache(region, sqlWithParam, beanPage, params);
    }
    
    public static Page<Map<String, Object>> findPage(String sqlWithParam, int start, int length, Object... params) {
        return use().findPage(sqlWithParam, start, length, params);
    }

    public static Page<Map<String, Object>> findPageCache(String region, String sqlWithParam, int start, int length, Object... params) {
        return use().findPageCache(region, sqlWithParam, start, length, params);
    }

    /**
     * The long result comes straight from DbPro.stat; statCache differs only by the region
     * argument.
     */
    public static long stat(String sqlWithParam, Object... params) {
        return use().stat(sqlWithParam, params);
    }
    
    public static long statCache(String region, String sqlWithParam, Object... params) {
        return use().statCache(region, sqlWithParam, params);
    }

    /**
     * The proc forms differ only in result shape: an int here, a Record list from procList, and a
     * bean list from proc(beanClass, ...).
     */
    public static int proc(String sqlWithPlaceholder, Object... params) {
        return use().proc(sqlWithPlaceholder, params);
    }
    
    public static List<Record> procList(String sqlWithPlaceholder, Object... params) {
        return use().procList(sqlWithPlaceholder, params);
    }
    
    public static List<Record> procListCache(String region, String sqlWithPlaceholder, Object... params) {
        return use().procListCache(region, sqlWithPlaceholder, params);
    }
    
    public static <T> List<T> proc(Class<T> beanClass, String sqlWithPlaceholder, Object... params) {
        return use().proc(beanClass, sqlWithPlaceholder, params);
    }
    
    public static <T> List<T> procCache(Class<T> beanClass, String region, String sqlWithPlaceholder, Object... params) {
        return use().procCache(beanClass, region, sqlWithPlaceholder, params);
    }
    
    /**
     * insert returns a long and update an int; both run as single statements on the main source.
     */
    public static long insert(String sql, Object... params) {
        return use().insert(sql, params);
    }

    public static int update(String sql, Object... params) {
        return use().update(sql, params);
    }

    /**
     * The Object[][] is passed as one argument, not as varargs; batch(List) below takes complete
     * SQL strings instead.
     */
    public static int[] batch(String sql, Object[][] params) {
        return use().batch(sql, params);
    }
    
    public static int[] batch(List<String> sqllist) {
        return use().batch(sqllist);
    }

	/**
	 * Table name and Record row go to DbPro as given; the batchSave overload below also forwards
	 * pre_sqllist and post_sqllist unchanged.
	 */
	public static long save(String tableName, Record record) {
		return use().save(tableName, record);
	}
	
	public static int[] batchSave(String tableName, List<Record> records) {
		return use().batchSave(tableName, records);
	}
	
	public static int[] batchSave(String tableName, List<Record> records, 
			List<String> pre_sqllist, List<String> post_sqllist) {
		return use().batchSave(tableName, records, pre_sqllist, post_sqllist);
	}
	
    /**
     * Chosen over update(String, Object...) because the third argument is a Record; tableName and
     * primaryKey are forwarded as given.
     */
    public static int update(String tableName, String primaryKey, Record record) {
        return use().update(tableName, primaryKey, record);
    }
    
    /**
     * The boolean comes from DbPro.tx; this overload always uses the main source, so a transaction
     * on another source must call use(dsType).tx directly.
     */
    public static boolean tx(IAtom atom) {
        return use().tx(atom);
    }
}
