/*
 * Maps the names base.html, sub.html and gis.html to fixed static pages on the local host at the
 * given port. Any other name yields null, which the template loader chain treats as not found. A
 * malformed URL is only logged, leaving the map partly filled.
 */
package com.jalrorio.web.lte.mvc;

import com.jalrorio.logger.Logger;
import com.jalrorio.web.lte.Const;

import freemarker.cache.URLTemplateLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpTemplateLoader extends URLTemplateLoader {
	protected final Logger log = Logger.getLogger(getClass());
	
	private Map<String, URL> urls = new HashMap<String, URL>();
	
	public HttpTemplateLoader(int port) {
        try {
        	String urlPrefix = "http://localhost:" + port + (Const.CONTEXT_PATH.endsWith("/") ? "" : "/");
        	urls.put("base.html", new URL(urlPrefix + "static/base.html"));
        	urls.put("sub.html", new URL(urlPrefix + "static/sub.html"));
            urls.put("gis.html", new URL(urlPrefix + "static/gis.html"));
        }
        catch (MalformedURLException e) {
            log.error("HttpTemplateLoader->HttpTemplateLoader, failt " + e.getMessage(), e);
        }
    }
	
	@Override
	protected URL getURL(String name) {
		return urls.get(name);
	}
}
