/*
 * Represents one module of a web application with a default name and title, optional per-locale
 * overrides, an icon, a URL and a visibility flag. getSystemMenu attaches the module to the last
 * node of its menu path and returns the root of that path. The four asset-list getters return
 * null, so the module contributes no styles or scripts of its own.
 */
package com.jalrorio.web.lte;

import com.jalrorio.web.SystemMenuPath;
import com.jalrorio.web.WebApplication;
import com.jalrorio.web.WebModule;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DoWebModule implements WebModule {

	WebApplication webapp = null;
	String name = null;
	String title = null;
	String url = null;
	String icon = null;
	Map<Locale, String> names = new HashMap<Locale, String>();
	Map<Locale, String> titles = new HashMap<Locale, String>();
    SystemMenuPath menuPath = null;

	public DoWebModule(WebApplication webapp, String name, String title, SystemMenuPath menuPath) {
		this.webapp = webapp;
		this.name = name;
		this.title = title;
		this.menuPath = menuPath;
	}

	@Override
	public String getName(Locale locale) {
		// A locale with no override falls back to the name passed to the constructor; getTitle
		// does the same with titles.
		String name = names.get(locale);
		if (name == null) {
			return this.name;
		}
		return name;
	}

	@Override
	public void setName(Locale locale, String name) {
		names.put(locale, name);
	}

	@Override
	public String getTitle(Locale locale) {
		String title = titles.get(locale);
		if (title == null) {
			return this.title;
		}
		return title;
	}

	@Override
	public void setTitle(Locale locale, String title) {
		titles.put(locale, title);
	}

	@Override
	public String getShortcutIcon() {
		return icon;
	}

	@Override
	public void setShortcutIcon(String icon) {
		this.icon = icon;
	}

	@Override
	public String getModuleUrl() {
		return url;
	}

	@Override
	public DoWebModule setModuleUrl(String url) {
		this.url = url;
		return this;
	}

	@Override
	public SystemMenuPath getSystemMenu(Locale locale) {
		// Walks from the root along next(false) until no further node exists, then binds this
		// module to that last node's menu. A module built without a menu path returns null.
		if (menuPath != null) {
			SystemMenuPath tail = menuPath.root();
			while (tail.next(false) != null) {
				tail = tail.next(false);
			}
			tail.menu().module(this);
			return tail.root();
		}
		return null;
	}

	@Override
	public WebApplication getWebApplication() {
		return webapp;
	}

	private boolean visiable = true;

	@Override
	public boolean visiable() {
		return visiable;
	}

	@Override
	public void visiable(boolean visiable) {
		this.visiable = visiable;
	}

	@Override
	public List<String> getGlobalStyles() {
		return null;
	}

	@Override
	public List<String> getGlobalScripts() {
		return null;
	}

	@Override
	public List<String> getPrivateStyles() {
		return null;
	}

	@Override
	public List<String> getPrivateScripts() {
		return null;
	}
}
