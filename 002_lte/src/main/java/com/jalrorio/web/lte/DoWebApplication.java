/*
 * Describes this bundle to the web system as a web application: its context path, class loader,
 * bundle version and the location of its static web root inside the bundle. Asset lists, modules
 * and widgets are plain mutable lists that the getters return directly, so callers can change them
 * in place. The add methods append without checking for duplicates.
 */
package com.jalrorio.web.lte;

import com.jalrorio.web.WebApplication;
import com.jalrorio.web.WebModule;
import com.jalrorio.web.WebSystem;
import com.jalrorio.web.WebWidget;
import com.jalrorio.web.utils.BundleUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;

public class DoWebApplication implements WebApplication {

	List<String> global_styles = new ArrayList<String>();
	List<String> global_scripts = new ArrayList<String>();
	List<String> private_styles = new ArrayList<String>();
	List<String> private_scripts = new ArrayList<String>();
	List<WebModule> modules = new ArrayList<WebModule>();
	List<WebWidget> widgets = new ArrayList<WebWidget>();
	String context_path = Const.CONTEXT_PATH;
	Bundle bundle = null;
	ClassLoader class_loader = null;
	WebSystem system;

	public DoWebApplication(WebSystem system, Bundle bundle, ClassLoader class_loader) {
		this.bundle = bundle;
		this.class_loader = class_loader;
		this.system = system;
	}

	@Override
	public List<String> getGlobalStyles() {
		return global_styles;
	}

	@Override
	public List<String> getGlobalScripts() {
		return global_scripts;
	}

	@Override
	public List<String> getPrivateStyles() {
		return private_styles;
	}

	@Override
	public List<String> getPrivateScripts() {
		return private_scripts;
	}

	@Override
	public String getContextPath() {
		return context_path;
	}

	@Override
	public void setContextPath(String context_path) {
		this.context_path = context_path;
	}

	/**
	 * Tries the bundle as a jar first, so a bundle URL U becomes jar:U!/WebRoot. If building that
	 * URL throws, it falls back to a file URL made from the bundle path, with one leading slash
	 * removed and WebRoot appended. It returns null if that also fails.
	 */
	@Override
	public URL getWarUrl() {
		try {
			return new URL("jar:" + BundleUtil.getBundleUrl(bundle) + "!/WebRoot");
		} catch (Exception e) {
			try {
				return new URL("file:/" + BundleUtil.getBundleUrl(bundle).replaceFirst("^/", "") + "WebRoot");
			} catch (Exception e2) {
			}
		}
		return null;
	}

	@Override
	public String getVersion() {
		return bundle.getVersion().toString();
	}

	@Override
	public ClassLoader getClassLoader() {
		return class_loader;
	}

	@Override
	public List<WebModule> getWebModules() {
		return modules;
	}

	@Override
	public void addWebModule(WebModule module) {
		modules.add(module);
	}

	@Override
	public List<WebWidget> getWebWidget() {
		return widgets;
	}

	@Override
	public void addWebWidget(WebWidget widget) {
		widgets.add(widget);
	}

	@Override
	public WebSystem getWebSystem() {
		return system;
	}
}
