/*
 * Declares the security hook a WebSystem takes through setSecurityHandler: the session's user and
 * groups, request guarding and URL access.
 */
package com.jalrorio.web;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface SecurityHandler {
	String user(HttpSession session);
	Set<String> groups(HttpSession session);
	boolean secure(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException;
	Boolean accessible(HttpSession session, String url);
}
