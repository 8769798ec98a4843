/*
 * Declares what a web system knows about one deployed application: its context path, WAR location,
 * version, class loader, modules and widgets, and the WebSystem it belongs to.
 */
package com.jalrorio.web;

import java.net.URL;
import java.util.List;

public interface WebApplication extends WebResource {
	String getContextPath();
	void setContextPath(String context);
	URL getWarUrl();
	
	String getVersion();
	
	ClassLoader getClassLoader();
	
	List<WebModule> getWebModules();
	void addWebModule(WebModule module);
	List<WebWidget> getWebWidget();
	void addWebWidget(WebWidget widget);
	
	WebSystem getWebSystem();
}
