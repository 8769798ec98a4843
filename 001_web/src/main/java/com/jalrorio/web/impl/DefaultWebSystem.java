/*
 * Keeps a registry of web applications by context path and turns each into a Jetty WebAppContext
 * that is handed to the WebServer. Every context shares one session manager, gets the filter set
 * at the time it is added, and gets a gate filter that reads the security handler on each request.
 * Lookups, module, widget and menu listings, and forward/include all read the same map under this
 * object's lock. Access checks ask the security handler first and fall back to the group grants
 * recorded through setAccessible.
 */
package com.jalrorio.web.impl;

import com.jalrorio.web.SecurityHandler;
import com.jalrorio.web.SystemMenu;
import com.jalrorio.web.SystemMenuPath;
import com.jalrorio.web.WebApplication;
import com.jalrorio.web.WebModule;
import com.jalrorio.web.WebServer;
import com.jalrorio.web.WebSystem;
import com.jalrorio.web.WebWidget;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.SessionManager;
import org.eclipse.jetty.server.session.HashSessionManager;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.webapp.WebAppContext;

@SuppressWarnings("deprecation")
public class DefaultWebSystem implements WebSystem
{
	private WebServer webserver = null;
	private Map<String,WebApp> apps = new HashMap<String,WebApp>();
	/**
	 * One manager for all contexts, so one session cookie and one session are seen by every
	 * registered application.
	 */
	private SessionManager session_manager = new HashSessionManager();
	private SecurityHandler security = null; 
	private Filter filter = null;
	
	public DefaultWebSystem(WebServer webserver, Server server) {
		this.webserver = webserver;
		
		// Path "/" makes the browser send the cookie to every context path, which is what lets the
		// shared sessions span applications.
		session_manager.getSessionCookieConfig().setPath("/");
		// The timeout is given in minutes and the manager expects seconds, so 30 becomes 1800.
		session_manager.setMaxInactiveInterval(WebServer.sessionTimeout() * 60);
	}
	
	public synchronized WebApplication addWebApplication(WebApplication web) {
		WebApp webapp = new WebApp();
		webapp.webapp = web;
		webapp.context = new WebAppContext();
		webapp.context.setExtractWAR(true);
		String workdir = web.getContextPath();
		// Without this the root context would use "./work/server/" itself as its temp directory;
		// it becomes "./work/server/ROOT".
		if("/".equals(workdir))    workdir = "/ROOT";
		webapp.context.setTempDirectory(new File("./work/server"+workdir));
		// Tells Jetty which container jars to scan as if they were in the webapp, here the servlet
		// API, JSTL and taglib jars.
		webapp.context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
		webapp.context.setContextPath(web.getContextPath());
		// Classes and resources come from the application's own loader first, then from the loader
		// of this module.
		webapp.context.setClassLoader(new MagicClassLoader(web.getClassLoader(), DefaultWebSystem.class.getClassLoader()));
		webapp.context.setResourceBase(web.getWarUrl().toString());
		webapp.context.setParentLoaderPriority(true);
		webapp.context.setSessionHandler(new SessionHandler(session_manager));
		// The filter is read only here, so a later setFilter affects only applications added
		// afterwards.
		if(Objects.nonNull(filter))
		    webapp.context.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
		
		// lets the request through only if no security handler is set or it accepts the request
	    webapp.context.addFilter(new FilterHolder(new Filter()
	    { 	
			@Override
			public void init(FilterConfig filterConfig) throws ServletException {
			}
			@Override
			public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
			{
				// The security handler is read on every request, so replacing it applies at once
				// to contexts already added; when secure returns false the chain stops and the
				// handler is left to produce the response.
				if(security==null || security.secure((HttpServletRequest)request, (HttpServletResponse)response))
				    chain.doFilter(request, response);
			}
			@Override
			public void destroy() {
			}
	    }), "/*", EnumSet.of(DispatcherType.REQUEST));

		// Adding a second application under the same context path replaces the first, and its old
		// context is taken off the server before the new one is added.
		WebApp old = apps.put(web.getContextPath(), webapp);
		if(old!=null) webserver.removeHandler(old.context);
		webserver.addHandler(webapp.context);
		// Starting the context applies webdefault.xml's 30 minutes to the shared manager.
		session_manager.setMaxInactiveInterval(WebServer.sessionTimeout() * 60);
		return web;
	}
	public synchronized WebApplication removeWebApplication(String context) {
		WebApp webapp = apps.remove(context);
		if(webapp!=null) {
			webserver.removeHandler(webapp.context);
			return webapp.webapp;
		}
		return null;
	}
	public synchronized WebApplication getWebApplication(String context) {
		WebApp webapp = apps.get(context);
		if(webapp!=null)
			return webapp.webapp;
		return null;
	}
	@Override
	public void setSecurityHandler(SecurityHandler handler) {
		this.security = handler;
	}
	@Override
	public void setFilter(Filter filter) {
		this.filter = filter;
	}
	public synchronized List<WebApplication> listWebApplication() {
		List<WebApplication> tmp = new ArrayList<>();
		for(WebApp webapp : apps.values()) {
			tmp.add(webapp.webapp);
		}
		return tmp;
	}
	public synchronized List<WebModule> listWebModule() {
		List<WebModule> tmp = new ArrayList<>();
		for(WebApp webapp : apps.values()) {			
			if(webapp.webapp.getWebModules()!=null) {
				for(WebModule m : webapp.webapp.getWebModules()) {
					tmp.add(m);
				}
			}
		}
		return tmp;
	}
	@Override
	public synchronized List<WebWidget> listWebWidget() {
		List<WebWidget> tmp = new ArrayList<>();
		for(WebApp webapp : apps.values()) {			
			if(webapp.webapp.getWebWidget()!=null) {
				for(WebWidget m : webapp.webapp.getWebWidget()) {
					tmp.add(m);
				}
			}
		}
		return tmp;
	}
	/**
	 * Returns the menu entries that sit directly under path. Each module's menu path is walked
	 * from the root, with each id appended to root, until root equals path. For path "/a" and a
	 * module chain a then b, root "" becomes "/a", and b is added under the key "/a/b". A module
	 * whose chain never reaches path adds nothing. The same key from a later module is not added
	 * twice, but it gives its index to the first entry if that entry still has Integer.MAX_VALUE.
	 * The result is ordered by SystemMenu's own ordering.
	 */
	public synchronized List<SystemMenu> getSystemMenu(String path, Locale locale){
		Map<String,SystemMenu> exists = new HashMap<>();
		List<SystemMenu> menu = new ArrayList<>();
		for(WebApp webapp : apps.values()) {			
			if(webapp.webapp.getWebModules()!=null) {
				for(WebModule m : webapp.webapp.getWebModules()) {
					SystemMenuPath p = m.getSystemMenu(locale);
					if(p==null)  continue;
					
					String root = "";
					do
					{						
						if(root.equals(path)) {
							if(!exists.containsKey(root+"/"+p.menu().id())) {
								menu.add(p.menu());
								exists.put(root+"/"+p.menu().id(), p.menu());
							}else {
								SystemMenu m1 = p.menu();
								SystemMenu m2 = exists.get(root+"/"+p.menu().id());
								if(m2.index()==Integer.MAX_VALUE)
									m2.index(m1.index());
							}
							break;
						}else {
							root+="/"+p.menu().id();
							p = p.next(false);
						}
					}while(p!=null);
				}
			}
		}
		Collections.sort(menu);
		return menu;
	}
	
	private static class WebApp
	{
		public WebApplication webapp = null;
		public WebAppContext context = null;
	}
	
	public void forword(String context, String path, ServletRequest request, ServletResponse response) throws ServletException, IOException {
		WebApp app;
		// Only the map read is locked, so a long dispatch does not block registration or other
		// lookups.
		synchronized(this) { app = apps.get(context); }
		if(app!=null && app.context!=null) {
			app.context.getServletContext().getRequestDispatcher(path).forward(request, response);
			return;
		}else {
			throw new ServletException("resource '"+path+"' not found in context["+context+"]");
		}
	}
	public void include(String context, String path, ServletRequest request, ServletResponse response, Writer out) throws ServletException, IOException {
		WebApp app;
		synchronized(this) { app = apps.get(context); }
		if(app!=null && app.context!=null) {
			// Flushing before and after keeps text already written through out ahead of the
			// included output, and the included output ahead of what follows.
			if(out!=null) out.flush();
			app.context.getServletContext().getRequestDispatcher(path).include(request, response);
			if(out!=null) out.flush();
			return;
		}else{
			throw new ServletException("resource '"+path+"' not found in context["+context+"]");			
		}
	}
	
	public void start() throws Exception {
		for(WebApp webapp : apps.values()){
			webapp.context.start();
		}
    }
    public void stop() throws Exception {
		for(WebApp webapp : apps.values()){
			webapp.context.stop();
		}
    }

	/**
	 * No security handler allows everything, and a non-null answer from the handler is final. On
	 * null, access needs a grant for the function, groups for the session, and at least one group
	 * in both. For example, a grant of {admin} with session groups {user, admin} gives true, and a
	 * session with only {user} gives false.
	 */
	@Override
	public synchronized boolean isAccessible(HttpSession session, String function) {
		if(security!=null) {
			Boolean access = security.accessible(session, function);
			if(access==null) {
				Set<String> grps = permissions.get(function);
				Set<String> groups = security.groups(session);
				if(grps!=null && groups!=null) {
					if(Collections.disjoint(grps, groups)) {
						return false;
					}
				}else {
					return false;
				}
				return true;
			}else {
				return access;
			}
		}
		return true;
	}

	private Map<String,Set<String>> permissions = new HashMap<>();
	/**
	 * Groups are merged into any earlier grant for the same function. A call with no groups still
	 * creates an empty grant, and that denies every session in the fallback check.
	 */
	public synchronized void setAccessible(String function, String... groups) {
		Set<String> grps = permissions.get(function);
		if(grps==null) {
			grps = new HashSet<>();
			permissions.put(function, grps);
		}
		if(groups!=null) {
			for(String g : groups) {
				grps.add(g);
			}
		}
	}
	private String title = "";
	public String title() {
		return title;
	}
	public void title(String title) {
		this.title = title;
	}
	/**
	 * Free-form values kept for the life of this object; put replaces the value for an existing
	 * key and an unknown key reads as null.
	 */
	private Map<String,Object> attributes = new HashMap<>();
	public void attribute(String key, Object value) {
		attributes.put(key, value);
	}
	public Object attribute(String key) {
		return attributes.get(key);
	}
}
