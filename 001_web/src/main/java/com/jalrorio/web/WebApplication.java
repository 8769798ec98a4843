package com.jalrorio.web;

import java.net.URL;
import java.util.List;

/**
 * A deployed application: context path, war location, class loader, and the modules and widgets it
 * contributes.
 */
public interface WebApplication extends WebResource {
	String getContextPath();
	URL getWarUrl();
	
	String getVersion();
	
	ClassLoader getClassLoader();
	
	List<WebModule> getWebModules();
	List<WebWidget> getWebWidget();
	
	WebSystem getWebSystem();
}
