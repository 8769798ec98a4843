/*
 * SQL entry bound by JAXB from an XML element, holding an id, a type, the SQL body and a data
 * source name. parse turns the body into final SQL either by running it as a FreeMarker template
 * or by plain #key# text replacement.
 */
package com.jalrorio.web.lte.db;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.utils.GsonUtil;
import com.jalrorio.web.lte.utils.TypeUtil;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

@XmlRootElement
public class SqlItem {
	private final Logger log = Logger.getLogger(this.getClass()); 
	@XmlAttribute
	String id;
	
	@XmlAttribute
	String type="sql";
	
	@XmlValue
	String value;
	
	@XmlAttribute
	String ds;
	
	public String getId() {
		return id;
	}

	public String getSql(){return value;}
	
	public String getDs() {return ds;}
	
	public String parse(Map<String,Object> map) {
		// The type is compared ignoring case; any value other than "ftl", including the default
		// "sql", uses plain substitution.
		if ( type.equalsIgnoreCase("ftl"))
			return parseFtl(map);
		else
			return parseSql(map);
	}
	
	private String parseSql(Map<String,Object> map) {
		String sql = value;
		if ( map == null || map.isEmpty() )
			return sql;
		else {
			// Example: with the body "where id=#id#" and the map {id:5}, the result is "where
			// id=5". Placeholders whose key is not in the map stay in the SQL as written.
			for (String key:map.keySet()) 
				sql = sql.replace("#"+key+"#", TypeUtil.toString(map.get(key)));
		} 
	    return sql;
	}
	
	private String parseFtl(Map<String,Object> map){
		StringWriter out = new StringWriter();
		try {
			log.info("SqlItem->parseFtl parser sql param :" + GsonUtil.toJson(map));
			// A new Configuration is built on every call. The "#0.#####" format prints numbers
			// without grouping separators and with up to five decimals, so 1234.5 becomes
			// "1234.5".
			Configuration config = new Configuration(Configuration.VERSION_2_3_26);
			config.setNumberFormat("#0.#####");
			Template template = new Template(this.id, new StringReader(value), config);
			template.process(map, out);
		} catch (IOException | TemplateException e) {
			log.error("SqlItem->parseFtl parser sql failt,"+e);
			// Template and IO failures are logged and rethrown wrapped in DbException.
			throw new DbException(e);
		}
		return out.toString();
		
	}
}
