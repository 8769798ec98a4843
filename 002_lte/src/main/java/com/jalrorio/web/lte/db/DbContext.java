/*
 * Builds and registers data sources at startup from a property set. initDataSource reads the comma
 * list under "datasources", gathers each name's prefixed properties, instantiates the named
 * DataSource class by reflection, fills it through its setters with copyProperties, opens one test
 * connection, and registers it with DbPro along with a dialect chosen from the driver class name.
 * When Const.dbCity() is true it then reads per-city connection rows through Db on the main source
 * and registers one Hikari pool per city id, so that step relies on the main source set up in the
 * loop.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.db.dialect.Dialect;
import com.jalrorio.web.lte.db.dialect.GBaseDialect;
import com.jalrorio.web.lte.db.dialect.H2Dialect;
import com.jalrorio.web.lte.db.dialect.MysqlDialect;
import com.jalrorio.web.lte.db.dialect.OracleDialect;
import com.jalrorio.web.lte.db.dialect.PostgreSqlDialect;
import com.jalrorio.web.lte.db.dialect.Sqlite3Dialect;
import com.jalrorio.web.lte.utils.PropUtil;
import com.jalrorio.web.lte.utils.TypeUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;

public class DbContext {
	
	private static final Logger log = Logger.getLogger(DbContext.class);
	
	/**
	 * 初始化ds
	 */
	public static final void initDataSource(PropUtil prop) {
        try {
			// A missing value makes StringUtils.split return null and the loop throw, ending in
			// DbException; split does not trim, so "main, do" yields " do" as a name.
			String ds = prop.get("datasources");
			String dss[] = StringUtils.split(ds, ",");
			for (String d : dss) {
				boolean showSql = false;
				Properties cpProps = new Properties();
				// Strips the source prefix: with d = "main", key "main.jdbcUrl" is stored as
				// "jdbcUrl", the form copyProperties matches against setter names.
				for (Object key : prop.keySet()) {
					String skey = (String) key;
					if (skey.startsWith(d + ".")) {
						String name = skey.substring(d.length() + 1);
						cpProps.put(name, prop.get(skey));
					}
					// Evaluated inside the key loop, once per property key, so it stays false only
					// when the property set has no keys.
					showSql = prop.getBoolean(d + ".show_sql");
				}
			
				// The class named by the name's "datasource" property needs a public no-argument
				// constructor; if the key is absent Class.forName fails and the outer catch turns
				// that into DbException.
				DataSource dataSource = (DataSource) Class.forName(cpProps.getProperty("datasource")).newInstance();
				log.info("DbContext->initDataSource, Using DataSource : " + dataSource.getClass().getName());
				
				copyProperties(dataSource, cpProps);
				
				// Opens one connection only to log the product name and version, so an unreachable
				// database stops startup here before the source is registered.
				Connection conn = dataSource.getConnection();
				DatabaseMetaData mdm = conn.getMetaData();
				log.info("DbContext->initDataSource, Connected to " + mdm.getDatabaseProductName() + " " + mdm.getDatabaseProductVersion());
				DbUtils.closeQuietly(conn);
				
				String driverClass = prop.get(d + ".driverClassName");
				// Names match ignoring case and are registered under the DSType constant, so
				// "MAIN" is stored as "main"; other names such as "tb" or "h2log" keep the
				// configured spelling.
				if (DSType.MAIN.equalsIgnoreCase(d)) {
					DbPro.init(DSType.MAIN, dataSource, dialect(driverClass), showSql);
				} else if (DSType.VO_LTE.equalsIgnoreCase(d)) {
					DbPro.init(DSType.VO_LTE, dataSource, dialect(driverClass), showSql);
				} else if (DSType.DO_LTE.equalsIgnoreCase(d)) {
					DbPro.init(DSType.DO_LTE, dataSource, dialect(driverClass), showSql);
				} else if (DSType.DO_23G.equalsIgnoreCase(d)) {
					DbPro.init(DSType.DO_23G, dataSource, dialect(driverClass), showSql);
				} else {
					DbPro.init(d, dataSource, dialect(driverClass), showSql);
				}
			}
			
			/**
			 * 初始化城市库
			 */
			if (Const.dbCity()) {
				initCityDb();
			}

		} catch (Exception e) {
			// Only the message is logged; the original exception stays as the cause of the
			// DbException. Sources registered before the failing one remain registered.
			log.error("DbContext->initDataSource, initDataSource error:" + e.getMessage());
			throw new DbException(e);
		}
	}
	
	/**
	 * 多库处理的编写直接点，通过cfg_city来进行配置设定数据域。
	 */
	private static void initCityDb() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
		// Runs on the main source through Db.query, so it depends on the loop above having
		// registered that source.
		String sql = "select city_id, db_ip, db_port, db_name, db_user_name,  db_password,  city_code "
				+ " from tas_master.cfg_city s";
		
		List<Record> list = Db.query(sql);
		for (Record rd : list) {
			
			/**
			 * 因为使用 oracle 所以这里
			 * jdbc:oracle:thin:@<db_ip>:<db_port>:<db_name>
			 */
			Properties cp_props = new Properties();

            String driverClass = "oracle.jdbc.driver.OracleDriver";
            // With db_ip "h1", db_port "1521" and db_name "sid1" this builds
            // jdbc:oracle:thin:@h1:1521:sid1.
            String url = String.format("jdbc:oracle:thin:@%s:%s:%s", rd.getStr("db_ip"), rd.getStr("db_port"), rd.getStr("db_name"));
            
            // copyProperties maps these keys to setDriverClassName, setJdbcUrl, setUsername and
            // setPassword; Properties is a Hashtable, so a null column value makes put throw.
            cp_props.put("driverClassName", driverClass);
            cp_props.put("jdbcUrl",         url);
            cp_props.put("username", 		rd.getStr("db_user_name"));
            cp_props.put("password", 		rd.getStr("db_password"));
            
			DataSource dataSource = (DataSource) Class.forName("com.zaxxer.hikari.HikariDataSource").newInstance();
			log.info("DbContext->initDataSource, Using DataSource : " + dataSource.getClass().getName());
			
			copyProperties(dataSource, cp_props);
			
			// Each city is registered under its city_id with SQL display off; DbDo.use later picks
			// it by the session's CITY_ID.
			DbPro.init(rd.getStr("city_id"), dataSource, dialect(driverClass), false);
		}
	}

	
	/**
	 * Scans all public methods, inherited ones included, for set* methods with one parameter; the
	 * rest of the name, uncapitalised, is the property key, so setJdbcUrl reads "jdbcUrl". Keys
	 * with no matching setter are ignored.
	 */
	private static void copyProperties(DataSource dest, Properties src) {
		Method[] methods = dest.getClass().getMethods();
		for (Method method : methods) {
			String methodName = method.getName();
			if (methodName.startsWith("set") && methodName.length() > 3) {
				
				// must be setter method
				Class[] types = method.getParameterTypes();
				if (types.length != 1) {
					continue;
				}
		
				String attrName = StringUtils.uncapitalize(methodName.substring(3));
				if (src.containsKey(attrName)) {
					try {
						String paraValue = src.getProperty(attrName);
						// getProperty returns null for a non-String value, and null is then passed
						// to the setter; otherwise TypeUtil.cast converts the text to the
						// parameter type.
						Object value = (paraValue != null) ? TypeUtil.cast(types[0], paraValue) : null;
						method.invoke(dest, value);
					} catch (Exception e) {
						// Any setter or conversion failure aborts the whole setup as a
						// RuntimeException.
						log.error("DbContext->copyProperties, set value to datasource failt!", e);
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
	
	/**
	 * 创建Dialect
	 * @param driver 驱动类名
	 * @return 对应的Dialect，默认PostgreSql
	 */
	private static Dialect dialect(String driver) {

		// Case-sensitive substring checks in this order, first hit wins: org.h2.Driver gives
		// H2Dialect, while org.postgresql.Driver matches none and keeps the PostgreSQL default. A
		// null driver throws NullPointerException.
		Dialect dialect = new PostgreSqlDialect();

		// 当driver为Oracle驱动的时候
		if (driver.contains("oracle")) {
			dialect = new OracleDialect();
		}
		// 当driver为Mysql或MariaDB驱动的时候
		else if (driver.contains("mysql") || driver.contains("mariadb")) {
			dialect = new MysqlDialect();
		}
		// 当driver为SQLite驱动的时候
		else if (driver.contains("sqlite")) {
			dialect = new Sqlite3Dialect();
		}
		// 当driver为h2驱动的时候
		else if (driver.contains("h2")) {
			dialect = new H2Dialect();
		}
		else if (driver.contains("gbase")) {
			dialect = new GBaseDialect();
		}

		return dialect;
	}
}
