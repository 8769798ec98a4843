/*
 * JAXB root holding the list of sql elements that SqlMap.loadSql reads. The list starts empty, so
 * it stays empty when no sql elements are present.
 */
package com.jalrorio.web.lte.db;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SqlRoot {
	@XmlElement(name = "sql")
	List<SqlItem> sqlItems = new ArrayList<>();
	
	public List<SqlItem> getSqlItems(){
		return sqlItems;
	}
	
}
