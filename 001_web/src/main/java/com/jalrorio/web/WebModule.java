package com.jalrorio.web;

import java.util.Locale;

public interface WebModule extends WebResource {
	String getName(Locale locale);
	String getTitle(Locale locale);
	
	String getShortcutIcon();
	String getModuleUrl();
	
	boolean visiable();
	
	/**
	 * Where this module sits in the system menu, for the given locale.
	 */
	SystemMenuPath getSystemMenu(Locale locale);
	
	WebApplication getWebApplication();
}
