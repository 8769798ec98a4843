/*
 * Runs named SQL statements from SqlMap against the data source each statement names, and returns
 * rows, a page or an Excel export. getData, getPage and getDataBySqlIds fill the statement from
 * request parameters through SqlItem.parse. queryData and queryPage instead take the raw SQL and
 * append the request's where clause. An unknown sqlId gives a null result, and exportData reuses
 * the rows from getData.
 */
package com.jalrorio.web.lte.action;

import com.google.gson.reflect.TypeToken;
import com.jalrorio.web.lte.db.Db;
import com.jalrorio.web.lte.db.Page;
import com.jalrorio.web.lte.db.Record;
import com.jalrorio.web.lte.db.SqlItem;
import com.jalrorio.web.lte.db.SqlMap;
import com.jalrorio.web.lte.mvc.ExpContext;
import com.jalrorio.web.lte.mvc.ReqContext;
import com.jalrorio.web.lte.utils.GsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PageAction {
	
	public List<Record> getData(ReqContext rc) {
		List<Record> list = null;
		String sqlKey = rc.param("sqlId");
		// colCase is kept only as -1, 0 or 1. A missing value or any other number becomes -1, so
		// colCase=5 reaches the query as -1.
		Integer colCase = rc.paramToInt("colCase");
		if(colCase == null) {
			colCase = -1;
		}else if(colCase != -1 && colCase != 0 && colCase != 1) {
			colCase = -1;
		}	
		Integer top = rc.paramToInt("top");
		Map<String, Object> params = rc.params();
		if (SqlMap.containsKey(sqlKey)) {
			SqlItem item = SqlMap.get(sqlKey);
			String sql = item.parse(params);
			// A positive top limits the rows through queryTop, so top=10 asks for ten rows. A
			// zero, negative or missing top runs the full query.
			if(top != null && top > 0) {
				list = Db.use(item.getDs()).queryTop(sql, top, colCase);
			}else {
				list = Db.use(item.getDs()).query(sql, colCase);
			}
			
		}
		return list;
	}

	public Page<Record> getPage(ReqContext rc) {
		Page<Record> list = null;
		String sqlKey = rc.param("sqlId");
		Map<String, Object> params = rc.params();
		if (SqlMap.containsKey(sqlKey)) {
			SqlItem item = SqlMap.get(sqlKey);
			String sql = item.parse(params);
			list = Db.use(item.getDs()).page(sql, rc.page());
		}
		return list;
	}
	
	public List<Record> queryData(ReqContext rc) {
		List<Record> list = null;
		String sqlKey = rc.param("sqlId");
		String where = rc.where();
		if (SqlMap.containsKey(sqlKey)) {
			SqlItem item = SqlMap.get(sqlKey);
			String sqlStr = item.getSql();
			// A non-empty where clause is joined with and if the SQL already contains the text
			// where anywhere, in any case; otherwise it is joined with where. For example, select
			// * from t plus a=1 becomes select * from t where a=1.
			String sql = where.isEmpty() ? sqlStr : sqlStr + (sqlStr.toLowerCase().contains("where") ? (" and " + where) : (" where " + where));
			list = Db.use(item.getDs()).query(sql);
		}
		return list;
	}

	public Page<Record> queryPage(ReqContext rc) {
		Page<Record> list = null;
		String sqlKey = rc.param("sqlId");
		String where = rc.where();
		if (SqlMap.containsKey(sqlKey)) {
			SqlItem item = SqlMap.get(sqlKey);
			String sqlStr = item.getSql();
			String sql = where.isEmpty() ? sqlStr : sqlStr + (sqlStr.toLowerCase().contains("where") ? (" and " + where) : (" where " + where));
			list = Db.use(item.getDs()).page(sql, rc.page());
		}
		return list;
	}
	
	public Map<String, List<Record>> getDataBySqlIds(ReqContext rc) {
		Map<String, List<Record>> map = new HashMap<>();
		// sqlIds is split on commas and unknown ids are skipped, so the map holds only known ids.
		// The same colCase and top apply to every statement.
		String[] sqlKey = rc.param("sqlIds").split(",");
		Integer colCase = rc.paramToInt("colCase");
		if(colCase == null) {
			colCase = -1;
		}else if(colCase != -1 && colCase != 0 && colCase != 1) {
			colCase = -1;
		}	
		Integer top = rc.paramToInt("top");
		Map<String, Object> params = rc.params();
		for(int i = 0; i < sqlKey.length; i++) {
			if (SqlMap.containsKey(sqlKey[i])) {
				SqlItem item = SqlMap.get(sqlKey[i]);
				String sql = item.parse(params);
				List<Record> list;
				if(top != null && top > 0) {
					list = Db.use(item.getDs()).queryTop(sql, top, colCase);
				}else {
					list = Db.use(item.getDs()).query(sql, colCase);
				}
				map.put(sqlKey[i], list);
			}
		}
		
		return map;
	}
	
	public void exportData(ReqContext rc) {
		List<Record> list = getData(rc);
		exportData(rc, list);
	}

	public final void exportData(ReqContext rc, List<Record> list) {
		String fileName = rc.param("fileName");
		String sheetName = rc.param("sheetName");
		String headMapJson = rc.param("headMapJson");
		Map<String, String> headMap = new HashMap<>();

		if (fileName == null) {
			fileName = "Excel";
		}
		if (sheetName == null) {
			sheetName = "Sheet1";
		}
		// Without headMapJson, each column name of the first row becomes its own header label.
		// With a null or empty list the header map stays empty.
		if (headMapJson == null) {
			if (list != null && list.size() > 0) {
				Record r = list.get(0);
				for (String key : r.getColumnNames()) {
					headMap.put(key, key);
				}
			}
		} else {
			headMap = GsonUtil.parse(headMapJson, new TypeToken<Map<String, String>>() {}.getType());
		}

		// The export context is opened, filled with the rows and then ended with the request
		// context, in that order.
		ExpContext exp = ExpContext.begin(fileName,null);
		exp.expExcel(list, headMap, sheetName);
		exp.end(rc);
	}

}
