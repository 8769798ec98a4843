/*
 * Process-wide registry of SqlItem entries keyed by id, kept in a concurrent map. loadSql fills it
 * from an XML resource chosen by the data source's database type and stamps each item with that
 * data source name. The getters then look items up by key.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.utils.XmlUtil;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlMap {
	private static final Logger log = Logger.getLogger(SqlMap.class);
	private static final ConcurrentMap<String, SqlItem> sqls = new ConcurrentHashMap<>();
	
	public static void add(String sqlKey, SqlItem value) {
		// A blank key is logged and ignored. For a duplicate key, putIfAbsent keeps the first item
		// and logs the clash, whereas set() overwrites existing entries through putAll.
		if ( StringUtils.isBlank(sqlKey) ) { 
			log.error("SqlMaps->add, sqls key " + sqlKey + " can not Empty!");
			return;
		}

		SqlItem rst = sqls.putIfAbsent(sqlKey, value);

		if (Objects.nonNull(rst) )
			log.error("SqlMaps->add, sqls key " + sqlKey + " is exist with value " + rst);
	}
	
	public static SqlItem get(String sqlKey) {
		return sqls.get(sqlKey);
	}

	public static String getDs(String sqlKey) {
		// The result of get is used directly, so an unknown key throws NullPointerException here
		// and in both getSql overloads.
		return get(sqlKey).getDs();
	}

	public static String getSql(String sqlKey) {
		return get(sqlKey).getSql();
	}
	
	public static String getSql(String sqlKey,Map<String,Object> params) {
		return get(sqlKey).parse(params);
	}
	
	public static void set(Map<String, SqlItem> map) {
		sqls.putAll(map);
	}

	public static Set<String> keySet() {
		return sqls.keySet();
	}

	public static Collection<SqlItem> values() {
		return sqls.values();
	}

	public static Set<Map.Entry<String, SqlItem>> entrySet() {
		return sqls.entrySet();
	}

	public static boolean containsKey(String sqlKey) {
		return sqls.containsKey(sqlKey);
	}


	public static synchronized void loadSql(Class<?> clazz, String prefix, String ds) {
        try {
			// The resource name is prefix + "_" + dbType + ".xml"; for example, prefix "sql/user"
			// with dbType "mysql" gives "sql/user_mysql.xml", resolved through Class.getResource
			// relative to clazz.
			URL uri = clazz.getResource(prefix + "_" + Db.use(ds).dbType() + ".xml");
			if ( null == uri) {
				log.info("SqlMaps->loadSqlMap, file no found!"); 
				return;
			}
			String xml = IOUtils.toString(uri,Charset.forName("UTF-8"));
			SqlRoot root = XmlUtil.fromXml(xml,SqlRoot.class);
			for (SqlItem item:root.sqlItems) {
				// The loading data source replaces any ds attribute read from the XML.
				item.ds = ds;
				SqlMap.add(item.id, item);
			}
		} catch (IOException | JAXBException e) {
			log.error("SqlMaps->loadSqlMap, failt to load sqlmap file: " + clazz.getName(), e);
			throw new DbException(e);
		}
	}
	
}
