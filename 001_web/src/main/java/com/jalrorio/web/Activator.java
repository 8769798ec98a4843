/*
 * Starts one Jetty web server when the OSGi bundle starts and stops it when the bundle stops.
 * start reads web.properties from the framework home's etc folder and gets the default server from
 * WebServer.create. It then deploys each directory and .war file in the home's webapps folder as
 * its own web app, and only after that starts the server. stop reaches the same server through
 * WebServer.defaults, so it relies on start having registered it.
 */
package com.jalrorio.web;

import com.jalrorio.logger.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Objects;
import java.util.Properties;

import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
	private Logger log = Logger.getLogger(getClass().getName());
	
	@Override
	public void start(BundleContext context) throws Exception {
		Properties p = new Properties();
		InputStream stream = new FileInputStream(home()+ "etc" + File.separator + "web.properties");
		if (Objects.nonNull(stream)) {
			try {
				p.load(stream);
			} finally {
				stream.close();
			}
		}
		
		// Only the first create per id builds a server, until that server stops. Later calls return
		// it and ignore these properties.
		WebServer server = WebServer.create(WebServer.DEFAULT, p);
		File webapps = new File(home()+"webapps");
		try {
			webapps.mkdirs();
		} catch(Exception e) {
			log.error("mkdir WebServer webapps failt!");
		}
		// Only directories and names ending in .war are accepted; other files in webapps are not
		// deployed.
		File[] webapp = webapps.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory() || f.getName().endsWith(".war")) {
					return true;
				}
				return false;
			}
		});
		for(File web : webapp){
			WebAppContext app = new WebAppContext();
			// The context path comes from the entry name: the folder admin maps to /admin, and
			// shop.war maps to /shop.
			if(web.isDirectory()){
				app.setContextPath("/"+web.getName());
			} else {
				// strip the ".war" extension
				app.setContextPath("/"+web.getName().substring(0, web.getName().length()-4));
			}
			// Jars on the container class path whose names match servlet-api, JSTL or taglibs are
			// scanned by Jetty for TLDs and annotations as if they belonged to the web app.
			app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*servlet-api-[^/]*\\.jar$|.*/javax.servlet.jsp.jstl-.*\\.jar$|.*/[^/]*taglibs.*\\.jar$");
			// Classes are looked up in the bundle's loader before the web app's own, which
			// reverses the usual servlet order.
			app.setParentLoaderPriority(true);
			app.setWar(web.getAbsolutePath());
			app.setClassLoader(new WebAppClassLoader(this.getClass().getClassLoader(), app));
			server.addHandler(app);
		}
		
		server.start();
		
		log.info("Web Server STARTED!");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		WebServer.defaults().stop();
		log.info("Web Server STOPPED.");
	}

	/**
	 * Returns the FRAMEWORK_HOME system property with a trailing separator, so callers can append
	 * names directly: /opt/fw becomes /opt/fw/ on Unix, and C:\fw\ is left as it is. Returns null
	 * when the property is unset.
	 */
	public static String home(){
		String home = System.getProperty("FRAMEWORK_HOME");
		if(home==null){
			return null;
		}
		if(!home.endsWith("/") && !home.endsWith("\\"))
			home = home + File.separator;
		return home;
	}
}
