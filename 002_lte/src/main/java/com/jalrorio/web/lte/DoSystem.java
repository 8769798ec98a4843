/*
 * Builds one default web server and one web system when the class loads, and hands that same
 * system to every caller.
 */
package com.jalrorio.web.lte;

import com.jalrorio.web.WebServer;
import com.jalrorio.web.WebSystem;

public class DoSystem {
	private static final WebServer SERVER = WebServer.defaults();
	private static final WebSystem SYSTEM = SERVER.createWebSystem();

	public static WebSystem getWebSystem() {
		return SYSTEM;
	}
}
