/*
 * Declares a page fragment that belongs to an application and has a locale-specific name, title
 * and description; write renders it into the given writer for the current request.
 */
package com.jalrorio.web;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface WebWidget extends WebResource {
	
	String getName(Locale locale);
	String getTitle(Locale locale);
	String getDescription(Locale locale);

	WebApplication getWebApplication();
	
	void write(ServletRequest request, ServletResponse response, Writer  writer) throws ServletException, IOException;
}
