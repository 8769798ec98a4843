/*
 * Declares a module of a web application with a per-locale name and title, a shortcut icon, a
 * module URL, a visibility flag and a locale-specific menu path. setModuleUrl returns the module,
 * so calls can be chained.
 */
package com.jalrorio.web;

import java.util.Locale;

public interface WebModule extends WebResource {
	String getName(Locale locale);
	void setName(Locale locale, String name);
	String getTitle(Locale locale);
	void setTitle(Locale locale, String title);
	
	String getShortcutIcon();
	void setShortcutIcon(String icon);
	String getModuleUrl();
	WebModule setModuleUrl(String url);
	
	boolean visiable();
	void visiable(boolean visiable);
	
	SystemMenuPath getSystemMenu(Locale locale);
	
	WebApplication getWebApplication();
}
