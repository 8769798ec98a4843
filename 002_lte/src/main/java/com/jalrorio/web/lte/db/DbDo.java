/*
 * Static facade like Db, but each query and update method goes through a use() that chooses the
 * database per call: the source registered under the session's city id when city databases are
 * enabled, otherwise the "do" source. Arguments are forwarded unchanged to the DbPro method of the
 * same name and its result is returned as is, so choosing the database is the only logic here.
 * Because the choice is remade on every call, two calls in one request reach the same source only
 * while the session's CITY_ID stays the same.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.mvc.ReqContext;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DbDo {
	
	/**
	 * 开启城市库时按会话中的 CITY_ID 选择数据库，
	 * 否则使用默认的 do 库
	 * 
	 * @return DbPro
	 */
	public static DbPro use() {
		// Falls back to "do" in three cases: city databases are off, ReqContext.get() returns
		// null, or the session has no CITY_ID. With CITY_ID "c01" in the session the call goes to
		// DbPro.use("c01"), the name initCityDb registered from cfg_city.
		if (Const.dbCity()) {
			ReqContext rc = ReqContext.get();
			if (Objects.nonNull(rc)) {
				String city_id = rc.sessionAttr(Const.CITY_ID);
				if (Objects.nonNull(city_id)) {
					// No check is made here that a source exists for this id; that outcome is left
					// to DbPro.use.
					return DbPro.use(city_id);
				}
			}
		}
		
		return DbPro.use(DSType.DO_LTE);
	}
	
	/**
	 * Bypasses the city choice and goes straight to the named source, for example DSType.DO_23G.
	 */
	public static DbPro use(String connectName) {
        return DbPro.use(connectName);
    }
	
	/**
	 * Like every helper below, resolves use() at call time, so the target depends on the current
	 * session rather than on anything fixed in this class.
	 */
	public static <T> T read(Class<T> beanClass, String sqlWithPlaceholder, Object... params) {
		return use().read(beanClass, sqlWithPlaceholder, params);
	}
	
	/**
	 * region is forwarded untouched; DbDo adds no caching of its own.
	 */
	public static <T> T readCache(Class<T> beanClass, String region, String sqlWithParam, Object... params) {
		return use().readCache(beanClass, region, sqlWithParam, params);
	}

	public static <T> List<T> query(Class<T> beanClass, String sqlWithPlaceholder, Object... params) {
		return use().query(beanClass, sqlWithPlaceholder, params);
	}

	public static <T> List<T> queryCache(Class<T> beanClass, String region, String sqlWithPlaceholder, Object... params) {
		return use().queryCache(beanClass, region, sqlWithPlaceholder, params);
	}

	/**
	 * Both paging forms are offered, a Page object here and start/length below, for beans, Records
	 * and Maps alike.
	 */
	public static <T> Page<T> page(Class<T> beanClass, String sqlWithParam, Page<T> beanPage, Object... params) {
		return use().page(beanClass, sqlWithParam, beanPage, params);
	}
	
	public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sqlWithParam, Page<T> beanPage,
			Object... params) {
		return use().pageCache(beanClass, region, sqlWithParam, beanPage, params);
	}

	public static <T> Page<T> page(Class<T> beanClass, String sqlWithParam, int start, int length, Object... params) {
		return use().page(beanClass, sqlWithParam, start, length, params);
	}
	
	public static <T> Page<T> pageCache(Class<T> beanClass, String region, String sqlWithParam, int start, int length,
			Object... params) {
		return use().pageCache(beanClass, region, sqlWithParam, start, length, params);
	}

	public static Record read(String sqlWithPlaceholder, Object... params) {
		return use().read(sqlWithPlaceholder, params);
	}
	
	public static Record readCache(String region, String sqlWithParam, Object... params) {
		return use().readCache(region, sqlWithParam, params);
	}

	public static List<Record> query(String sqlWithPlaceholder, Object... params) {
		return use().query(sqlWithPlaceholder, params);
	}
	
	/**
	 * columnNameCase is an Integer, so null passes through to DbPro unchanged.
	 */
	public static List<Record> query(String sqlWithPlaceholder, Integer columnNameCase, Object... params) {
		return use().query(sqlWithPlaceholder, columnNameCase, params);
	}

	public static List<Record> queryCache(String region, String sqlWithPlaceholder, Object... params) {
		return use().queryCache(region, sqlWithPlaceholder, params);
	}

	/**
	 * top and columnNameCase are both Integers forwarded as given.
	 */
	public static List<Record> queryTop(String sqlWithPlaceholder, Integer top, Integer columnNameCase, Object... params) {
		return use().queryTop(sqlWithPlaceholder, top, columnNameCase, params);
	}

	public static Page<Record> page(String sqlWithParam, Page<?> beanPage, Object... params) {
		return use().page(sqlWithParam, beanPage, params);
	}
	
	public static Page<Record> pageCache(String region, String sqlWithParam, Page<?> beanPage, Object... params) {
		return use().pageCache(region, sqlWithParam, beanPage, params);
	}
	
	public static Page<Record> page(String sqlWithParam, int start, int length, Object... params) {
		return use().page(sqlWithParam, start, length, params);
	}
	
	public static Page<Record> pageCache(String region, String sqlWithParam, int start, int length, Object... params) {
		return use().pageCache(region, sqlWithParam, start, length, params);
	}

	public static Map<String, Object> findFirst(String sqlWithPlaceholder, Object... params) {
		return use().findFirst(sqlWithPlaceholder, params);
	}

	public static Map<String, Object> findFirstCache(String region, String sqlWithPlaceholder, Object... params) {
		return use().findFirstCache(region, sqlWithPlaceholder, params);
	}
	
	public static List<Map<String, Object>> find(String sqlWithPlaceholder, Object... params) {
		return use().find(sqlWithPlaceholder, params);
	}
	
	public static List<Map<String, Object>> findCache(String region, String sqlWithPlaceholder, Object... params) {
		return use().findCache(region, sqlWithPlaceholder, params);
	}
	
	/**
	 * Takes a raw Page while findPageCache takes Page<?>; the object is passed on without change.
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
	 * The long result comes straight from DbPro.stat on the session's chosen source.
	 */
	public static long stat(String sqlWithParam, Object... params) {
		return use().stat(sqlWithParam, params);
	}
	
	public static long statCache(String region, String sqlWithParam, Object... params) {
		return use().statCache(region, sqlWithParam, params);
	}

	/**
	 * The three proc forms differ only in result shape: an int, a Record list, or a list mapped to
	 * beanClass.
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
	 * Writes go to the same per-session source as reads, so with city databases on, an insert
	 * lands in the current city's database.
	 */
	public static long insert(String sql, Object... params) {
		return use().insert(sql, params);
	}
	
	public static int update(String sql, Object... params) {
		return use().update(sql, params);
	}
	
	/**
	 * The Object[][] is one argument, not varargs; batch(List) below takes complete SQL strings.
	 */
	public static int[] batch(String sql, Object[][] paramsList) {
		return use().batch(sql, paramsList);
	}

	public static int[] batch(List<String> sqlList) {
		return use().batch(sqlList);
	}

	public static long save(String tableName, Record record) {
		return use().save(tableName, record);
	}

	public static int[] batchSave(String tableName, List<Record> recordList) {
		return use().batchSave(tableName, recordList);
	}
	
	/**
	 * Chosen over update(String, Object...) because the third argument is a Record.
	 */
	public static int update(String tableName, String primaryKey, Record record) {
		return use().update(tableName, primaryKey, record);
	}
	
	/**
	 * The transaction runs on the DbPro chosen at the moment tx is called; the boolean is
	 * DbPro.tx's own result.
	 */
	public static boolean tx(IAtom atom) {
		return use().tx(atom);
	}
}
