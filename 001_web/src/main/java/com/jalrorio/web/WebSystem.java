/*
 * Declares the application registry a WebServer creates through createWebSystem. It adds, finds
 * and removes applications by context and lists their modules and widgets. It also builds a user's
 * menu, forwards to or includes pages of another application, and holds URL access rules and named
 * attributes. start and stop run the system as a whole.
 */
package com.jalrorio.web;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;

public interface WebSystem {
	
	String title();
	void title(String title);
	
	WebApplication addWebApplication(WebApplication webapp);
	WebApplication removeWebApplication(String context);
	WebApplication getWebApplication(String context);
	
	void setSecurityHandler(SecurityHandler security);
	
	void setFilter(Filter filter);
	
	List<WebApplication> listWebApplication();
	List<WebModule> listWebModule();
	List<WebWidget> listWebWidget();
	
	List<SystemMenu> getSystemMenu(String user, Locale locale);
	
	void start() throws Exception;
	void stop() throws Exception;
	
	void forword(String app, String page, ServletRequest request, ServletResponse response) throws ServletException, IOException;
	void include(String app, String page, ServletRequest request, ServletResponse response, Writer writer) throws ServletException, IOException;
	
	boolean isAccessible(HttpSession session, String url);
	/**
	 * Roles are varargs, so one call can grant a URL to several roles.
	 */
	void setAccessible(String url, String... roles);
	
	void attribute(String name, Object value);
	Object attribute(String name);
}
