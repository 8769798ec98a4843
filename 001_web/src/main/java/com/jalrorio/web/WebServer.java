/*
 * Wraps an embedded Jetty server and keeps a static registry of instances by id; the first
 * instance created is also registered as DEFAULT. create builds a server from properties,
 * addHandler and addWebApp mount contexts on one shared handler collection, and start launches
 * Jetty. Contexts added after start are started at once. stop shuts Jetty down and removes every
 * registry entry for the instance, including DEFAULT.
 */
package com.jalrorio.web;

import com.jalrorio.web.impl.DefaultWebSystem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebServer {
	public static final String DEFAULT = "DEFAULT";
	
	/**
	 * Shared by all instances; each create that builds a new server overwrites it with that call's
	 * session.timeout value.
	 */
	private static int SESSION_TIMEOUT = 30;

	private int port = 8080;
	private Server server = null;
	
	private ContextHandlerCollection handlers = null;
	
	private WebServer(int port){
		this.port = port;
		this.server = new Server(this.port);
		
		// Inserts annotation scanning before jetty-web.xml processing in the server's default
		// configuration list, so servlet annotations in deployed apps are found.
		Configuration.ClassList classlist = Configuration.ClassList.setServerDefault(this.server);
        classlist.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
        
		handlers = new ContextHandlerCollection();
		server.setHandler(handlers);
	}
	
	public void start() throws Exception {
		server.start();
	}
	
	/**
	 * Stops the Jetty server and drops it from the registry, so a later create builds a new one.
	 */
	public void stop() throws Exception {
		server.stop();
		synchronized(WebServer.class) {
			servers.values().removeIf(s -> s == this);
		}
	}
	
	public void addHandler(Handler handler) {
		handlers.addHandler(handler);
		// A handler added to a running server would otherwise stay stopped; if it fails to start,
		// the error is printed and not thrown.
		if(server!=null && server.isStarted()){
			try {
				handler.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void removeHandler(Handler handler){
		handlers.removeHandler(handler);

	}
	
	public void addWebApp(String context, File web) throws Exception {
		WebAppContext app = new WebAppContext();
		app.setContextPath(context);
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
		app.setParentLoaderPriority(true);
		app.setWar(web.getAbsolutePath());
		app.setClassLoader(new WebAppClassLoader(this.getClass().getClassLoader(), app));
		this.addHandler(app);
	}
	
	public void removeWebApp(String context){
		// Removes every context whose path is exactly equal, so context must not be null; a path
		// with no match changes nothing.
		for(Handler handler : handlers.getChildHandlersByClass(ContextHandler.class)) {
			if(context.equals(((ContextHandler)handler).getContextPath())) {
				this.removeHandler(handler);
			}
		}
	}
	
	private static Map<String, WebServer> servers = new HashMap<>();
	
	public static synchronized WebServer create(String id, Properties properties) throws Exception {
		if(servers.containsKey(id)){
			return servers.get(id);
		}
		// An unparsable web.port or session.timeout value makes parseInt throw before the server
		// is put into the registry, so nothing is registered.
		int port = Integer.parseInt(properties.getProperty("web.port","8080"));
		
		SESSION_TIMEOUT = Integer.parseInt(properties.getProperty("session.timeout","30"));
		
		WebServer server = new WebServer(port);
		servers.put(id, server);
		
		// For example, creating id A first registers its server under both A and DEFAULT, and a
		// server created later under id B is not added as DEFAULT.
		if(!servers.containsKey(DEFAULT)){
			servers.put(DEFAULT, server);
		}
		return server;
	}
	
	public static synchronized WebServer instance(String id){
		if(servers.containsKey(id))
			return servers.get(id);
		return null;
	}
	
	public static synchronized WebServer defaults(){
		if(servers.containsKey(DEFAULT))
			return servers.get(DEFAULT);
		return null;
	}
	
	/**
	 * Each call builds a new DefaultWebSystem over this server; nothing is cached.
	 */
	public synchronized WebSystem createWebSystem() {
		return new DefaultWebSystem(this, this.server);
	}
	
	public static int sessionTimeout(){
		return SESSION_TIMEOUT;
	}
}
