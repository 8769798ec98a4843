/*
 * Holds the plain data of one deployed web application: its context path, WAR location, class
 * loader, version and owning WebSystem. It also holds style and script lists and the modules and
 * widgets registered to the application. The list getters hand out the live lists, so callers fill
 * styles and scripts by adding to what they get back. addWebModule and addWebWidget append in call
 * order and keep duplicates.
 */
package com.jalrorio.web;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DefaultWebApplication implements WebApplication {
	
	List<String> global_styles = new ArrayList<>();
	List<String> global_scripts = new ArrayList<>();
	List<String> private_styles = new ArrayList<>();
	List<String> private_scripts = new ArrayList<>();
	
	List<WebModule> modules = new ArrayList<>();
	List<WebWidget> widgets = new ArrayList<>();
	
	/**
	 * Both constructors assign context, war, class_loader, system and version, so these initial
	 * values never survive construction.
	 */
	String  context = "/";
	URL war = null;
	ClassLoader class_loader = null;
	
	WebSystem system;
	String version = "1.0.0";

	public DefaultWebApplication(String context, WebSystem system, URL war, ClassLoader clazzLoader, String version){
		this.context = context;
		this.war = war;
		this.class_loader = clazzLoader;
		this.system = system;
		this.version = version;
	}
	
	/**
	 * Works like the URL constructor but first converts the file to a file: URL; that conversion
	 * can throw, which is why this constructor declares Exception.
	 */
	public DefaultWebApplication(String context, WebSystem system, File war, ClassLoader clazzLoader, String version) throws Exception {
		this.context = context;
		this.war = war.toURI().toURL();
		this.class_loader = clazzLoader;
		this.system = system;
		this.version = version;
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
		return  context;
	}
	
	@Override
	public void setContextPath(String context) {
		this.context = context;
	}
	
	@Override
	public URL getWarUrl() {
		try
		{
			return war;
		} catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public String getVersion() {
		return version;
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
	
	/**
	 * Prints the file: URL of the working directory, using the same conversion the File
	 * constructor applies to a WAR path.
	 */
	public static void main(String... args) throws Exception {
		System.out.println(new File(".").toURI().toURL());
	}
}
