/*
 * Declares the global and private style and script lists that applications, modules and widgets
 * each expose.
 */
package com.jalrorio.web;

import java.util.List;

public interface WebResource {
	List<String> getGlobalStyles();
	List<String> getGlobalScripts();
	
	List<String> getPrivateStyles();
	List<String> getPrivateScripts();
}
