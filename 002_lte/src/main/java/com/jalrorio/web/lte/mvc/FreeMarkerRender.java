/*
 * Renders FreeMarker templates into the HTTP response of a ReqContext. The constructor builds one
 * Configuration whose loader searches the web application's view folder first and falls back to
 * HttpTemplateLoader for a few pages fetched from the local server. render copies every request
 * attribute plus selected session values into a model map, then streams the processed template to
 * the response writer.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;
import com.jalrorio.web.lte.utils.Res;

import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.TemplateLoader;
import freemarker.cache.WebappTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateExceptionHandler;
import freemarker.template.TemplateModelException;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.poi.util.IOUtils;

public class FreeMarkerRender extends Render {
	private static final Logger log = Logger.getLogger(FreeMarkerRender.class);
	/**
	 * Computed once at class load from Render's encoding, so with the default it reads text/html;
	 * charset=UTF-8.
	 */
	private final static String contentType = "text/html; charset=" + getEncoding();
	
	private final Configuration config = new Configuration(Configuration.VERSION_2_3_26);
	
	public FreeMarkerRender(ServletContext context, Locale locale, int template_update_delay){
		// MultiTemplateLoader asks its loaders in this order, so a view file under Const.VIEW_PATH
		// wins over an HTTP page with the same name.
		MultiTemplateLoader mtl = new MultiTemplateLoader(new TemplateLoader[] {
				new WebappTemplateLoader(context, Const.VIEW_PATH), 
				new HttpTemplateLoader(Const.port())
		});
		config.setTemplateLoader(mtl);
		config.setTemplateUpdateDelayMilliseconds(template_update_delay);
		// Template errors are rethrown instead of printed into the page, so render's catch block
		// logs them and rethrows them wrapped in a RuntimeException.
		config.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);				
		config.setObjectWrapper(new DefaultObjectWrapper(Configuration.VERSION_2_3_26));
		config.setDefaultEncoding(getEncoding());
		config.setOutputEncoding(getEncoding());
		config.setLocale(locale);
		config.setLocalizedLookup(false);
		// Numbers print without grouping and with at most five decimals, e.g. 1.1234567 renders as
		// 1.12346.
		config.setNumberFormat("#0.#####");
		config.setDateFormat("yyyy-MM-dd");
		config.setTimeFormat("HH:mm:ss");
		config.setDateTimeFormat("yyyy-MM-dd HH:mm:ss");
		try{
			// A failure setting these shared variables is only logged, so templates may then run
			// without ctx or res.
			config.setSharedVariable("ctx", "");
			Res res = Res.use("doweb");
			config.setSharedVariable("res", res);
		}catch(TemplateModelException excp){
			log.error("FreeMarkerRender->Constructor failt set SharedVariable ctx!", excp);
		}
	}
	
	@Override
	public void render(ReqContext rc, String view) {
		rc.response().setContentType(contentType);
		PrintWriter writer = null;
		try{
			Map<String, Object> data = new HashMap<String, Object>();
			Enumeration<String> attrNames = rc.request().getAttributeNames();
			while(attrNames.hasMoreElements()){
				String attrName = attrNames.nextElement();
				data.put(attrName, rc.request().getAttribute(attrName));
			}
			// Session values go in after the request attributes and replace any attribute with the
			// same key; without a session these keys map to null.
			data.put(Const.MENUS, rc.sessionAttr(Const.MENUS));
			data.put(Const.LOGIN_USER, rc.sessionAttr(Const.LOGIN_USER));
			data.put(Const.CITY, rc.sessionAttr(Const.CITY));
			data.put(Const.DESENSITIZATION, rc.sessionAttr(Const.DESENSITIZATION));
			data.put("GIS_CFG", Const.gisCfg());
			// DB_CITY is present in the model only when enabled, so templates test whether it
			// exists.
			if(Const.dbCity()){
				data.put("DB_CITY", "TRUE");
			}
			Template template = config.getTemplate(view);
			writer = rc.response().getWriter();
            template.process(data, writer);
		}catch(Exception excp){
			log.error("FreeMarkerRender->render, failt to load template " + view, excp);
			// left open, so that the container can still answer with an error page
			writer = null;
			throw new RuntimeException(excp);
		}finally{
			IOUtils.closeQuietly(writer);
		}
	}
}
