/*
 * Starts and stops this bundle's web application within the OSGi lifecycle. start reads
 * web.properties, jdbc.properties and gis.json from the home etc directory into the settings held
 * in Const. It then initialises the data source and maps the index, page and tile routes to their
 * action classes. Only after that does it register the application with the shared web system from
 * DoSystem. stop removes the application again by its context path.
 */
package com.jalrorio.web.lte;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.action.IndexAction;
import com.jalrorio.web.lte.action.PageAction;
import com.jalrorio.web.lte.action.TileAction;
import com.jalrorio.web.lte.db.DbContext;
import com.jalrorio.web.lte.mvc.Actions;
import com.jalrorio.web.lte.utils.GsonUtil;
import com.jalrorio.web.lte.utils.HomeUtil;
import com.jalrorio.web.lte.utils.PropUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private Logger log = Logger.getLogger(this.getClass());
	private String ID = Const.CONTEXT_PATH;

	@Override
	public void start(BundleContext context) throws Exception {
		String confPath = HomeUtil.etc();
		PropUtil prop = PropUtil.use(new File(confPath + "web.properties"));
		// Const's setting fields are package-private, so this class can set them while code in
		// other packages reads them through Const's static accessors.
		Const.CACHE_SWITCH = prop.getBoolean("cache.switch");
		Const.PORT = prop.getInt("web.port", 8080);
		Const.INDEX_URL = prop.get("web.index", this.ID + "/index");
        DoWebApplication webapp = new DoWebApplication(DoSystem.getWebSystem(), context.getBundle(), this.getClass().getClassLoader());
        webapp.setContextPath(ID);

		// 数据库初始化
		PropUtil jdbcProp = PropUtil.use(new File(confPath + "jdbc.properties"));
		Const.DB_CITY = jdbcProp.getBoolean("db_city");
		DbContext.initDataSource(jdbcProp);

		Actions.add(this.ID + "/index", IndexAction.class);
		Actions.add(this.ID + "/page", PageAction.class);
		Actions.add(this.ID + "/tile", TileAction.class);
		
		// The tile section of gis.json supplies the tile type and URL that TileAction.init reads.
		// If the file has no tile map, the cast value is null and the following get throws, so
		// start ends before the application is registered.
		Const.GIS_CFG = FileUtils.readFileToString(new File(confPath + "gis.json"), Charset.forName("UTF-8"));
		Map<String, Object> cfgMap = GsonUtil.parse(Const.GIS_CFG, HashMap.class);
		@SuppressWarnings("unchecked")
		Map<String, String> tileMap = (Map<String, String>)cfgMap.get("tile");
		Const.TILE_TYPE = tileMap.get("type");
		Const.TILE_URL = tileMap.get("url");
        // Registration happens after the settings, data source and routes are stored.
        DoSystem.getWebSystem().addWebApplication(webapp);
		log.info("DO LTE Web Started!");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// start adds it again
		DoSystem.getWebSystem().removeWebApplication(ID);
		log.info("DO LTE Web Stoped.");
	}

}
