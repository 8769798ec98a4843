/*
 * Starts the platform once through Activator against a temporary FRAMEWORK_HOME and checks it over
 * HTTP on loopback. The tests cover deployment from the webapps folder and from a .war, the server
 * registry, adding and removing apps and handlers, and a WebSystem's shared session, filter,
 * security and access rules. They also cover title and attributes, widget factories and
 * DefaultWebApplication.main. All tests share the one server, port and cookie-keeping client set
 * up in start, so each relies on the server still running when it begins.
 */
package com.jalrorio.web;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The platform as 001_web's Activator starts it from a FRAMEWORK_HOME, driven over loopback. */
class WebPlatformTest {
	@TempDir static Path home;
	static int port;
	/**
	 * Keeps cookies across requests, so the session id set by /a/session is sent again to
	 * /b/session.
	 */
	static HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	@BeforeAll
	static void start() throws Exception {
		// Binds port 0 to get a free port, then closes it so the server can take it; the port goes
		// into web.properties below.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Files.createDirectories(home.resolve("etc"));
		// session.timeout=7 is read back as 7 by sessionTimeout and seen on a session as a
		// 420-second max inactive interval, that is 7 × 60.
		Files.writeString(home.resolve("etc/web.properties"), "web.port=" + port + "\nsession.timeout=7\n");
		// webapps/shop is a plain folder and blog.war a zip with one index.html; the first test
		// expects each served under its own name.
		page(home.resolve("webapps/shop"), "shop");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("webapps/blog.war")))) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.write("blog".getBytes());
		}
		// Set before start so the platform finds etc and webapps under the temporary folder.
		System.setProperty("FRAMEWORK_HOME", home.toString());
		new Activator().start(null);
	}

	/**
	 * Writes text as dir/index.html, creating dir first, and returns dir so it can be deployed.
	 */
	static Path page(Path dir, String text) throws IOException {
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("index.html"), text);
		return dir;
	}

	static HttpResponse<String> get(String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void startsOnPortAndDeploysWebappsFolderAndWar() throws Exception {
		assertEquals("shop", get("/shop/index.html").body());
		assertEquals("blog", get("/blog/index.html").body());
		// A context that was never deployed gives 404.
		assertEquals(404, get("/nothing/index.html").statusCode());
		// Removing /blog must leave /shop serving.
		WebServer.defaults().removeWebApp("/blog");
		assertEquals(404, get("/blog/index.html").statusCode());
		assertEquals("shop", get("/shop/index.html").body());
	}

	@Test
	void stopFreesPortAndStartServesAgain() throws Exception {
		// Stops, proves the port is free by binding it, then starts again, because the other tests
		// need the server running afterwards.
		new Activator().stop(null);
		new ServerSocket(port).close();
		new Activator().start(null);
		assertEquals("shop", get("/shop/index.html").body());
	}

	@Test
	void registryAndRunningAddRemove() throws Exception {
		WebServer server = WebServer.defaults();
		assertSame(server, WebServer.instance(WebServer.DEFAULT));
		// create with an already registered name gives that instance, not a new one.
		assertSame(server, WebServer.create(WebServer.DEFAULT, new java.util.Properties()));
		assertNull(WebServer.instance("none"));
		assertEquals(7, WebServer.sessionTimeout());

		server.addWebApp("/extra", page(home.resolve("extra"), "extra").toFile());
		assertEquals("extra", get("/extra/index.html").body());
		server.removeWebApp("/extra");
		assertEquals(404, get("/extra/index.html").statusCode());

		// A plain Jetty handler at /h marks the request handled so Jetty stops there.
		ContextHandler handler = new ContextHandler("/h");
		handler.setHandler(new org.eclipse.jetty.server.handler.AbstractHandler() {
			public void handle(String t, org.eclipse.jetty.server.Request base, HttpServletRequest req, HttpServletResponse res) throws IOException {
				res.getWriter().print("handled");
				base.setHandled(true);
			}
		});
		server.addHandler(handler);
		assertEquals("handled", get("/h/").body());
		server.removeHandler(handler);
		assertEquals(404, get("/h/").statusCode());
	}

	@Test
	void applicationsShareSessionFilterAndSecurity() throws Exception {
		// Both apps below join one WebSystem, so they share its filter, security handler and
		// session.
		WebSystem sys = WebServer.defaults().createWebSystem();
		sys.setFilter(new TestFilter(sys));
		sys.setSecurityHandler(new TestSecurity());
		ClassLoader loader = getClass().getClassLoader();
		WebApplication a = new DefaultWebApplication("/a", sys, page(home.resolve("a"), "A").toFile(), loader, "1");
		WebApplication b = new DefaultWebApplication("/b", sys, page(home.resolve("b"), "B").toFile(), loader, "1");
		assertSame(a, sys.addWebApplication(a));
		sys.addWebApplication(b);
		assertSame(b, sys.getWebApplication("/b"));
		assertEquals(2, sys.listWebApplication().size());

		HttpResponse<String> first = get("/a/session");
		// The session cookie's Path is /, so one session covers /a and /b; the same body from /b
		// means the same id.
		assertTrue(first.headers().firstValue("Set-Cookie").orElse("").contains("Path=/"));
		assertEquals(first.body(), get("/b/session").body());
		assertTrue(first.body().endsWith(":420"));
		assertEquals("A", get("/a/index.html").body());
		// TestSecurity.secure sends 403 for any URI ending in /deny.
		assertEquals(403, get("/a/deny").statusCode());

		// forword and include reach /b's page from a request to /a; include wraps it in the angle
		// brackets the filter writes.
		assertEquals("B", get("/a/forward").body());
		assertEquals("<B>", get("/a/include").body());
		// forword to an unregistered context throws ServletException, which the filter turns into
		// the body unknown.
		assertEquals("unknown", get("/a/unknown").body());

		assertSame(b, sys.removeWebApplication("/b"));
		// A second remove of the same context gives null.
		assertNull(sys.removeWebApplication("/b"));
		assertEquals(404, get("/b/index.html").statusCode());
	}

	@Test
	void accessibleAsksHandlerFirstThenGroups() {
		WebSystem sys = WebServer.defaults().createWebSystem();
		// Without a security handler every URL is accessible.
		assertTrue(sys.isAccessible(null, "/any"));
		sys.setSecurityHandler(new TestSecurity());
		// The handler's accessible gives null for /report, so groups decide; TestSecurity's user
		// is only in staff, so boss alone denies.
		sys.setAccessible("/report", "boss");
		assertFalse(sys.isAccessible(null, "/report"));
		sys.setAccessible("/report", "staff");
		assertTrue(sys.isAccessible(null, "/report"));
		// Once a handler is set, a URL with no registered groups is denied, and /empty registered
		// with no groups is denied too.
		assertFalse(sys.isAccessible(null, "/unregistered"));
		sys.setAccessible("/empty");
		assertFalse(sys.isAccessible(null, "/empty"));
		// The handler's TRUE or FALSE decides before any groups are looked at.
		assertTrue(sys.isAccessible(null, "/open"));
		assertFalse(sys.isAccessible(null, "/closed"));
	}

	@Test
	void titleAttributesAndWidgetFactories() {
		WebSystem sys = WebServer.defaults().createWebSystem();
		sys.title("Ops");
		sys.attribute("k", 1);
		assertEquals("Ops", sys.title());
		assertEquals(1, sys.attribute("k"));
		WebWidgetFactory factory = new WebWidgetFactory() {
			public WebWidget create(Map<String, Object> params, String... args) {
				return null;
			}
		};
		WebWidgetFactory.register("chart", factory);
		assertSame(factory, WebWidgetFactory.getWebWidgetFactory("chart"));
		assertNull(WebWidgetFactory.getWebWidgetFactory("none"));
	}

	@Test
	void mainPrintsWorkingFolderUrl() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			DefaultWebApplication.main();
		} finally {
			System.setOut(out);
		}
		// main must print exactly the URL of the current working folder, after trimming.
		assertEquals(new File(".").toURI().toURL().toString(), buf.toString().trim());
	}

	/**
	 * Answers by URI suffix so one filter drives the session, forward, include and unknown-context
	 * checks; anything else goes down the chain and is served as a static page.
	 */
	static class TestFilter implements Filter {
		WebSystem sys;
		TestFilter(WebSystem sys) { this.sys = sys; }
		public void init(FilterConfig c) {}
		public void destroy() {}
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			String uri = ((HttpServletRequest) request).getRequestURI();
			if (uri.endsWith("/session")) {
				HttpSession s = ((HttpServletRequest) request).getSession(true);
				response.getWriter().print(s.getId() + ":" + s.getMaxInactiveInterval());
			} else if (uri.endsWith("/forward")) {
				sys.forword("/b", "/index.html", request, response);
			} else if (uri.endsWith("/include")) {
				response.getWriter().print("<");
				sys.include("/b", "/index.html", request, response, response.getWriter());
				response.getWriter().print(">");
			} else if (uri.endsWith("/unknown")) {
				try {
					sys.forword("/none", "/index.html", request, response);
				} catch (ServletException e) {
					response.getWriter().print("unknown");
				}
			} else {
				chain.doFilter(request, response);
			}
		}
	}

	/**
	 * Every session belongs to user u in the single group staff.
	 */
	static class TestSecurity implements SecurityHandler {
		public String user(HttpSession session) { return "u"; }
		public Set<String> groups(HttpSession session) { return Set.of("staff"); }
		public boolean secure(HttpServletRequest request, HttpServletResponse response) throws IOException {
			if (!request.getRequestURI().endsWith("/deny")) return true;
			response.sendError(403);
			return false;
		}
		public Boolean accessible(HttpSession session, String url) {
			// null for every other URL leaves the decision to the group rules.
			return "/open".equals(url) ? Boolean.TRUE : "/closed".equals(url) ? Boolean.FALSE : null;
		}
	}
}
