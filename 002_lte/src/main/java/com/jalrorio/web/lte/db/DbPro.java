/*
 * Runs SQL against named data sources through commons-dbutils, with one DbPro per name in a static
 * registry. Every call goes through run, which borrows a connection, turns SQLException into
 * DbException and closes the connection unless it is the current thread's transaction connection.
 * The *Cache variants look a result up in CacheManager under a key made of the SQL, this source's
 * name, the parameters and call details, loading and storing it on a miss. Paging, top-n, count
 * and generic insert and update SQL come from the Dialect.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.cache.CacheManager;
import com.jalrorio.web.lte.cache.Key;
import com.jalrorio.web.lte.db.dialect.Dialect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.BeanHandler;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.apache.commons.lang3.ArrayUtils;

/**
 * The calls on one named data source. Errors come out as DbException. Inside tx every call of the
 * same DbPro on the same thread runs on the transaction's connection.
 */
public class DbPro {
	private static final Logger log = Logger.getLogger(DbPro.class);
	/**
	 * Registry by data-source name; init under a name already present replaces the earlier DbPro.
	 */
	private static final Map<String, DbPro> pros = new ConcurrentHashMap<String, DbPro>();

	/**
	 * Set only by init for the DSType.MAIN name; null before that init.
	 */
	public static DbPro MAIN;

	private final String name;
	private final DataSource dataSource;
	private final Dialect dialect;
	private final boolean showSql;
	/**
	 * Holds no DataSource, so every call passes its connection and run decides which one is used
	 * and whether it is closed.
	 */
	private final QueryRunner runner = new QueryRunner();
	/**
	 * Set only while tx runs on that thread; getConn reuses it and run leaves it open.
	 */
	private final ThreadLocal<Connection> txConn = new ThreadLocal<Connection>();

	private DbPro(String name, DataSource dataSource, Dialect dialect, boolean showSql) {
		this.name = name;
		this.dataSource = dataSource;
		this.dialect = dialect;
		this.showSql = showSql;
	}

	/**
	 * Must run before use(name) can find this source; a later init with the same name replaces the
	 * entry, and for MAIN the static field too.
	 */
	public static void init(String name, DataSource dataSource, Dialect dialect, boolean showSql) {
		DbPro pro = new DbPro(name, dataSource, dialect, showSql);
		pros.put(name, pro);
		if (DSType.MAIN.equals(name)) {
			MAIN = pro;
		}
	}

	/**
	 * null for a name never passed to init.
	 */
	public static DbPro use(String name) {
		return pros.get(name);
	}

	public String dbType() {
		return dialect.dbType();
	}

	public Dialect dialect() {
		return dialect;
	}

	/**
	 * Inside tx this is the transaction's connection; otherwise a new one from the pool that the
	 * caller closes.
	 */
	public Connection getConn() throws SQLException {
		Connection conn = txConn.get();
		return conn != null ? conn : dataSource.getConnection();
	}

	private interface Call<T> {
		T call(Connection conn) throws SQLException;
	}

	/**
	 * Only SQLException is wrapped; runtime exceptions from the call pass through unchanged, and
	 * the connection is still released in finally.
	 */
	private <T> T run(String sql, Object[] params, Call<T> call) {
		if (showSql) {
			log.info("DbPro->" + name + ", sql: " + sql + " params: " + Arrays.deepToString(params));
		}
		Connection conn = null;
		try {
			conn = getConn();
			return call.call(conn);
		} catch (SQLException e) {
			throw new DbException(e);
		} finally {
			// Compared by reference: inside tx getConn gave the thread's connection, which tx
			// closes itself; any other connection, or null when getConn failed, goes to
			// closeQuietly.
			if (conn != txConn.get()) {
				DbUtils.closeQuietly(conn);
			}
		}
	}

	private <T> T query(final String sql, final ResultSetHandler<T> rsh, final Object... params) {
		return run(sql, params, conn -> runner.query(conn, sql, rsh, params));
	}

	/**
	 * Results are kept under the data source, the SQL, its parameters and what distinguishes the call;
	 * null results are not kept.
	 */
	@SuppressWarnings("unchecked")
	private <T> T cache(String region, String sql, Object[] params, Object[] call, Supplier<T> loader) {
		// Key values are [name, params, call]. Two readCache(R.class, "r", "select * from t where
		// id=?", 5) calls hit one entry, while read and query of the same SQL stay apart through
		// call.
		Key key = new Key(sql, name, params, call);
		Object value = CacheManager.get(region, key);
		// A miss and a null result look the same, and null is never stored, so a query with no
		// result runs on every call.
		if (value == null) {
			value = loader.get();
			if (value != null) {
				// A result that isn't Serializable fails this cast with ClassCastException, so a
				// bean returned directly by readCache must implement Serializable itself.
				CacheManager.set(region, key, (Serializable) value);
			}
		}
		return (T) value;
	}

	// Beans ----------------------------------------------------------------------------------------

	public <T> T read(Class<T> beanClass, String sql, Object... params) {
		return query(sql, new BeanHandler<T>(beanClass), params);
	}

	public <T> T readCache(Class<T> beanClass, String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "read", beanClass.getName() }, () -> read(beanClass, sql, params));
	}

	public <T> List<T> query(Class<T> beanClass, String sql, Object... params) {
		return query(sql, new BeanListHandler<T>(beanClass), params);
	}

	public <T> List<T> queryCache(Class<T> beanClass, String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "query", beanClass.getName() }, () -> query(beanClass, sql, params));
	}

	public <T> Page<T> page(Class<T> beanClass, String sql, Page<T> page, Object... params) {
		return doPage(sql, page, new BeanListHandler<T>(beanClass), params);
	}

	public <T> Page<T> pageCache(Class<T> beanClass, String region, String sql, Page<T> page, Object... params) {
		// pageCall puts start, length, order and dir into the key, so each page of one query is
		// cached on its own.
		return cache(region, sql, params, pageCall("page", page, beanClass), () -> page(beanClass, sql, page, params));
	}

	public <T> Page<T> page(Class<T> beanClass, String sql, int start, int length, Object... params) {
		// A total of 0 makes doPage count the rows first.
		return page(beanClass, sql, new Page<T>(start, length, 0), params);
	}

	public <T> Page<T> pageCache(Class<T> beanClass, String region, String sql, int start, int length, Object... params) {
		return pageCache(beanClass, region, sql, new Page<T>(start, length, 0), params);
	}

	// Records --------------------------------------------------------------------------------------

	/**
	 * The first row, or null when there is none.
	 */
	public Record read(String sql, Object... params) {
		Record record = query(sql, new RecordHandler(), params);
		// A Record whose columns map is null means no row here and becomes null.
		return record.getColumns() == null ? null : record;
	}

	public Record readCache(String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "read" }, () -> read(sql, params));
	}

	public List<Record> query(String sql, Object... params) {
		return query(sql, new RecordListHandler(), params);
	}

	/**
	 * colCase -1: keys as the database gives them, looked up ignoring case; 0: as the database
	 * gives them; 1: upper case.
	 */
	public List<Record> query(String sql, Integer colCase, Object... params) {
		return query(sql, new RecordListHandler(colCase), params);
	}

	public List<Record> queryCache(String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "query" }, () -> query(sql, params));
	}

	public List<Record> queryTop(String sql, Integer top, Integer colCase, Object... params) {
		// top is passed as the page length from offset 0, and the dialect's paging params are
		// appended after the caller's params.
		return query(dialect.forPage(sql), new RecordListHandler(colCase),
				ArrayUtils.addAll(params, dialect.pageParams(0, top)));
	}

	public Page<Record> page(String sql, Page<?> page, Object... params) {
		return doPage(sql, page, new RecordListHandler(), params);
	}

	public Page<Record> pageCache(String region, String sql, Page<?> page, Object... params) {
		// beanClass is null in the key, so record pages never share an entry with bean pages of
		// the same SQL.
		return cache(region, sql, params, pageCall("page", page, null), () -> page(sql, page, params));
	}

	public Page<Record> page(String sql, int start, int length, Object... params) {
		return page(sql, new Page<Object>(start, length, 0), params);
	}

	public Page<Record> pageCache(String region, String sql, int start, int length, Object... params) {
		return pageCache(region, sql, new Page<Object>(start, length, 0), params);
	}

	// Maps -----------------------------------------------------------------------------------------

	public Map<String, Object> findFirst(String sql, Object... params) {
		return query(sql, new MapHandler(), params);
	}

	public Map<String, Object> findFirstCache(String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "findFirst" }, () -> findFirst(sql, params));
	}

	public List<Map<String, Object>> find(String sql, Object... params) {
		return query(sql, new MapListHandler(), params);
	}

	public List<Map<String, Object>> findCache(String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "find" }, () -> find(sql, params));
	}

	public Page<Map<String, Object>> findPage(String sql, Page<?> page, Object... params) {
		return doPage(sql, page, new MapListHandler(), params);
	}

	public Page<Map<String, Object>> findPageCache(String region, String sql, Page<?> page, Object... params) {
		return cache(region, sql, params, pageCall("findPage", page, null), () -> findPage(sql, page, params));
	}

	public Page<Map<String, Object>> findPage(String sql, int start, int length, Object... params) {
		return findPage(sql, new Page<Object>(start, length, 0), params);
	}

	public Page<Map<String, Object>> findPageCache(String region, String sql, int start, int length, Object... params) {
		return findPageCache(region, sql, new Page<Object>(start, length, 0), params);
	}

	// Paging ---------------------------------------------------------------------------------------

	private static Object[] pageCall(String call, Page<?> page, Class<?> beanClass) {
		// recordsTotal is not in the key, so a page built with a known total shares its entry with
		// one whose total was counted.
		return new Object[] { call, beanClass == null ? null : beanClass.getName(), page.getStart(),
				page.getLength(), page.getOrder(), page.getDir() };
	}

	/**
	 * A total of 0 is counted first. The page's order, a result column, wraps sql in an order by.
	 */
	private <T> Page<T> doPage(String sql, Page<?> page, ResultSetHandler<List<T>> rsh, Object... params) {
		// recordsTotal 0 counts with dialect.forCount(sql) and the same params; any other value,
		// e.g. 25, is used as given and the count is skipped. The long count is cast to int.
		int total = page.getRecordsTotal() == 0 ? (int) stat(dialect.forCount(sql), params) : page.getRecordsTotal();
		Page<T> rst = new Page<T>(page.getStart(), page.getLength(), total, page.getOrder(), page.getDir());
		// No rows: an empty list comes back without running the page query.
		if (total == 0) {
			rst.setData(new ArrayList<T>());
			return rst;
		}
		String order = page.getOrder();
		// Only one word of letters, digits and underscores is accepted, since the name goes
		// straight into the SQL; anything else, e.g. "name desc", leaves the rows unordered.
		if (order != null && order.matches("\\w+")) {
			// Wrapped as a derived table aliased t so the order can name result columns; dir
			// "DESC" in any case gives desc, anything else, null included, gives asc.
			sql = "select * from (" + sql + ") t order by " + order
					+ ("desc".equalsIgnoreCase(page.getDir()) ? " desc" : " asc");
		}
		// The paging params go after the caller's params.
		rst.setData(query(dialect.forPage(sql), rsh,
				ArrayUtils.addAll(params, dialect.pageParams(page.getStart(), page.getLength()))));
		return rst;
	}

	// Statistics and procedures --------------------------------------------------------------------

	/**
	 * The first column of the first row as a long, 0 when there is no row.
	 */
	public long stat(String sql, Object... params) {
		Number n = query(sql, new ScalarHandler<Number>(), params);
		// ScalarHandler gives null when there is no row; a null in the first column also gives 0.
		return n == null ? 0 : n.longValue();
	}

	public long statCache(String region, String sql, Object... params) {
		// stat's long is boxed to Long for the cache and unboxed on return; stat never gives null,
		// so each miss stores a value while caching is on.
		return this.<Long>cache(region, sql, params, new Object[] { "stat" }, () -> stat(sql, params));
	}

	/**
	 * Runs a call such as "{call name(?)}" and gives its update count.
	 */
	public int proc(String sql, Object... params) {
		return run(sql, params, conn -> runner.execute(conn, sql, params));
	}

	/**
	 * The rows of the first result set the call returns.
	 */
	public List<Record> procList(String sql, Object... params) {
		// execute gives one list per result set; none at all gives an empty list rather than null.
		List<List<Record>> lists = run(sql, params, conn -> runner.execute(conn, sql, new RecordListHandler(), params));
		return lists.isEmpty() ? new ArrayList<Record>() : lists.get(0);
	}

	public List<Record> procListCache(String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "procList" }, () -> procList(sql, params));
	}

	public <T> List<T> proc(Class<T> beanClass, String sql, Object... params) {
		List<List<T>> lists = run(sql, params, conn -> runner.execute(conn, sql, new BeanListHandler<T>(beanClass), params));
		return lists.isEmpty() ? new ArrayList<T>() : lists.get(0);
	}

	public <T> List<T> procCache(Class<T> beanClass, String region, String sql, Object... params) {
		return cache(region, sql, params, new Object[] { "proc", beanClass.getName() }, () -> proc(beanClass, sql, params));
	}

	// Changes --------------------------------------------------------------------------------------

	/**
	 * Gives the generated key, or 0 when the statement generates no numeric key. PostgreSQL
	 * returns the inserted row, so there the key is the table's first column.
	 */
	public long insert(String sql, Object... params) {
		Object key = run(sql, params, conn -> runner.insert(conn, sql, new ScalarHandler<Object>(), params));
		return key instanceof Number ? ((Number) key).longValue() : 0;
	}

	public int update(String sql, Object... params) {
		return run(sql, params, conn -> runner.update(conn, sql, params));
	}

	public int[] batch(String sql, Object[][] params) {
		// The Object[][] holds one parameter row per execution, logged row by row by deepToString.
		return run(sql, params, conn -> runner.batch(conn, sql, params));
	}

	public int[] batch(List<String> sqllist) {
		// The list's toString is what showSql logs, with null params.
		return run(String.valueOf(sqllist), null, conn -> {
			// The Statement is closed here; the connection is left to run.
			Statement stmt = conn.createStatement();
			try {
				for (String sql : sqllist) {
					stmt.addBatch(sql);
				}
				// One update count per statement, in list order.
				return stmt.executeBatch();
			} finally {
				DbUtils.closeQuietly(stmt);
			}
		});
	}

	/**
	 * Inserts the record's columns and gives the generated key as insert does.
	 */
	public long save(String tableName, Record record) {
		// Names and values both come from the same map, so they line up in the map's iteration
		// order, insertion order for a LinkedHashMap.
		return insert(dialect.forSave(tableName, record.getColumnNames()), record.getColumns().values().toArray());
	}

	/**
	 * Every record is inserted with the first record's columns.
	 */
	public int[] batchSave(String tableName, List<Record> records) {
		if (records.isEmpty()) {
			return new int[0];
		}
		// Copied from the first record so every record is read by the same names in the same
		// order; a column missing from a later record binds null, and an extra one is ignored.
		List<String> columns = new ArrayList<String>(records.get(0).getColumnNames());
		// e.g. 3 records with columns id and name give a 3 × 2 array, one batch row each.
		Object[][] params = new Object[records.size()][columns.size()];
		for (int i = 0; i < records.size(); i++) {
			for (int j = 0; j < columns.size(); j++) {
				params[i][j] = records.get(i).get(columns.get(j));
			}
		}
		return batch(dialect.forSave(tableName, columns), params);
	}

	/**
	 * In one transaction: pre_sqllist, the records, then post_sqllist. A null list is skipped.
	 */
	public int[] batchSave(String tableName, List<Record> records, List<String> pre_sqllist, List<String> post_sqllist) {
		int[][] rst = new int[1][];
		// The lambda can't assign a local, so the result goes out through the one-element array.
		tx(() -> {
			if (pre_sqllist != null) {
				// txConn is set during these calls, so they run on the transaction's connection
				// and run leaves it open.
				batch(pre_sqllist);
			}
			rst[0] = batchSave(tableName, records);
			if (post_sqllist != null) {
				batch(post_sqllist);
			}
			// Returning true commits; an exception from any step rolls the whole transaction back.
			return true;
		});
		return rst[0];
	}

	/**
	 * Sets the record's other columns on the row whose primaryKey equals the record's.
	 */
	public int update(String tableName, String primaryKey, Record record) {
		List<Object> params = new ArrayList<Object>();
		// primaryKey is matched ignoring case, so "ID" skips column "id"; its value is then added
		// last.
		for (Map.Entry<String, Object> e : record.getColumns().entrySet()) {
			if (!e.getKey().equalsIgnoreCase(primaryKey)) {
				params.add(e.getValue());
			}
		}
		params.add(record.get(primaryKey));
		return update(dialect.forUpdate(tableName, primaryKey, record.getColumnNames()), params.toArray());
	}

	/**
	 * Commits when the atom returns true, rolls back when it returns false or throws; what it
	 * throws is thrown on. A tx inside a tx of the same DbPro joins the outer one.
	 */
	public boolean tx(IAtom atom) {
		// Nested call: the atom runs on the outer transaction and its result is returned without
		// commit or rollback, so the outer tx decides.
		if (txConn.get() != null) {
			try {
				return atom.run();
			} catch (SQLException e) {
				throw new DbException(e);
			}
		}
		Connection conn = null;
		Boolean autoCommit = null;
		try {
			conn = dataSource.getConnection();
			// Remembered so finally can restore the connection's mode before it goes back to the
			// pool.
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			// From here on getConn on this thread returns conn.
			txConn.set(conn);
			boolean result = atom.run();
			if (result) {
				conn.commit();
			} else {
				conn.rollback();
			}
			return result;
		} catch (Exception e) {
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					log.error("DbPro->tx, rollback failt!", e1);
				}
			}
			// Runtime exceptions leave unchanged; checked ones such as SQLException are wrapped.
			throw e instanceof RuntimeException ? (RuntimeException) e : new DbException(e);
		} finally {
			// Cleared first, so a later call on this thread opens its own connection even after a
			// failure here.
			txConn.remove();
			if (conn != null) {
				try {
					// null means getAutoCommit never ran, so there is nothing to restore.
					if (autoCommit != null) {
						conn.setAutoCommit(autoCommit);
					}
				} catch (SQLException e) {
					log.error("DbPro->tx, restore autoCommit failt!", e);
				}
				DbUtils.closeQuietly(conn);
			}
		}
	}
}
