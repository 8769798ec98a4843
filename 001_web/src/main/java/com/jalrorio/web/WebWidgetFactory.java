/*
 * Keeps a static registry of widget factories by id, guarded by the class lock. Registering an id
 * again replaces its factory, and an unknown id yields null.
 */
package com.jalrorio.web;

import java.util.HashMap;
import java.util.Map;

public abstract class WebWidgetFactory {
	
	private static final Map<String, WebWidgetFactory> factorys = new HashMap<>();
	
	public static synchronized void register(String id, WebWidgetFactory factory) {
		factorys.put(id, factory);
	}
	
	public static synchronized WebWidgetFactory getWebWidgetFactory(String id) {
		return factorys.get(id);
	}
	
	/**
	 * Builds a widget from named parameters plus optional extra arguments.
	 */
	public abstract WebWidget create(Map<String, Object> params, String... args);

}
