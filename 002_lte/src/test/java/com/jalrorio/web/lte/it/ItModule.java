/*
 * When the bundle starts, it loads the it SQL, creates and fills table it_t in the main source,
 * and registers the class under two action paths. The public methods are then reached as actions
 * through ReqContext. They cover the shapes of return values, parameter binding, caching, uploads,
 * session and cookie handling, dispatch, and CSV export. The static counter is shared by every
 * call of cached.
 */
package com.jalrorio.web.lte.it;

import com.jalrorio.web.SystemMenu;
import com.jalrorio.web.SystemMenuPath;
import com.jalrorio.web.lte.DoSystem;
import com.jalrorio.web.lte.DoWebApplication;
import com.jalrorio.web.lte.DoWebModule;
import com.jalrorio.web.lte.aop.Cache;
import com.jalrorio.web.lte.db.Db;
import com.jalrorio.web.lte.db.SqlMap;
import com.jalrorio.web.lte.mvc.Actions;
import com.jalrorio.web.lte.mvc.ExpCsvContext;
import com.jalrorio.web.lte.mvc.ReqContext;
import com.jalrorio.web.lte.utils.Res;
import java.io.File;
import java.util.*;
import java.util.stream.Collectors;
import javax.servlet.http.Cookie;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test module bundle: registers its SQL and itself as the action "/it", and adds its WebRoot as the
 * application "/itw" (with a menu module) to the system that holds 002_lte's root application.
 */
public class ItModule implements BundleActivator {
	/**
	 * Raised only when cached's body actually runs, so a stable value means the result came from
	 * the cache.
	 */
	static int calls;

	public void start(BundleContext c) {
		SqlMap.loadSql(ItModule.class, "it", "main");
		Db.update("create table it_t(id int primary key, name varchar(9), score int, born date)");
		// The dates are bound as strings like "2020-01-01", so the database must convert them to
		// the date column.
		Db.batch("insert into it_t values(?,?,?,?)", new Object[][] { { 1, "ann", 10, "2020-01-01" },
				{ 2, "bob", 20, "2021-06-15" }, { 3, "cid", 30, "2022-03-03" }, { 4, "dan", 40, "2023-01-01" },
				{ 5, "eve", 50, "2024-12-31" } });
		Actions.add("/it", ItModule.class);
		// The same class also answers under the new application's context path.
		Actions.add("/itw/m", ItModule.class);
		DoWebApplication app = new DoWebApplication(DoSystem.getWebSystem(), c.getBundle(), ItModule.class.getClassLoader());
		// The context path is set before the application is added to the system.
		app.setContextPath("/itw");
		app.addWebModule(new DoWebModule(app, "It", "", new SystemMenuPath().menu(new SystemMenu().id("itm").index(1)).root()));
		DoSystem.getWebSystem().addWebApplication(app);
	}

	public void stop(BundleContext c) {
	}

	public String zero() {
		return "@{\"z\":0}";
	}

	public int two(ReqContext rc, int n) {
		return n * 2;
	}

	public String view(ReqContext rc) {
		return "index.html";
	}

	public void three(ReqContext rc, int a, int b) {
	}

	@Cache(region = "it", key = "n")
	public Integer cached(ReqContext rc) {
		// The counter is raised only when the body runs, so repeated requests that return the same
		// number show a cache hit.
		return ++calls;
	}

	@Cache(region = "it", key = "h")
	public Integer half(ReqContext rc, int n) {
		return n / 2;
	}

	public Object up(ReqContext rc) {
		// Non-multipart requests get "@false" instead of file details.
		if (!rc.isUpload())
			return "@false";
		File f = rc.file();
		// Map.of rejects null values, so note and q must both be present, and a file field b must
		// exist.
		return Map.of("first", f.getName(), "b", rc.file("b").length(), "note", rc.param("note"), "q", rc.param("q"),
				"dir", f.getParent(), "files", rc.files().stream().map(File::getName).collect(Collectors.toList()));
	}

	public Map<String, Object> req(ReqContext rc) {
		Map<String, Object> m = new HashMap<>();
		m.put("i", rc.paramToInt("i") + 1);
		// Falls back to 1.5 when x is missing.
		m.put("d", rc.paramToDouble("x", 1.5));
		m.put("b", rc.paramToBoolean("b"));
		m.put("def", rc.param("none", "dv"));
		m.put("m", rc.params("m"));
		m.put("bean", rc.formBean(Bean.class));
		m.put("form", rc.form());
		// Read before it is overwritten, so a request sees the i sent by the previous request in
		// the same session.
		m.put("seen", rc.sessionAttr("k"));
		rc.sessionAttr("k", rc.param("i"));
		Cookie c = rc.cookie("c");
		// The cookie may be absent; the value is then stored as null, which HashMap accepts.
		m.put("cookie", c == null ? null : c.getValue());
		rc.response().addCookie(new Cookie("out", "1"));
		return m;
	}

	public String go(ReqContext rc, String how) throws Exception {
		switch (how) {
		case "redirect":
			rc.redirect("/index");
			break;
		case "forward":
			rc.forward("/WEB-INF/view/error/403.html");
			break;
		case "include":
			rc.include("/WEB-INF/view/error/403.html");
			break;
		case "cache":
			// The cache header is set before the view name is returned.
			rc.setPublicCache(2);
			return "index.html";
		default:
			// Any other value is taken as a status code; text that is not numeric throws
			// NumberFormatException.
			rc.error(Integer.parseInt(how), "x");
		}
		// Null after redirect, forward, include or error, since the response is already handled.
		return null;
	}

	public Map<String, Object> sys(ReqContext rc) {
		return Map.of("sid", rc.request().getSession().getId(), "title", Res.use("doweb").get("title"),
				"dialect", Db.use().dialect().getClass().getSimpleName(), "menu",
				DoSystem.getWebSystem().getSystemMenu("", Locale.ROOT).stream().map(SystemMenu::id).collect(Collectors.toList()));
	}

	public void csv(ReqContext rc) {
		ExpCsvContext e = ExpCsvContext.begin("people", "main");
		// Keys are the upper-case column labels and values the header names, for example ID gives
		// Id.
		e.expCsv("select id, name from it_t order by id", Map.of("ID", "Id", "NAME", "Name"));
		// end writes the collected export to the request context.
		e.end(rc);
	}

	/**
	 * Only setters are given, with int and Date types, both of which TypeUtil.cast can produce
	 * from request strings.
	 */
	public static class Bean {
		String name;
		int age;
		Date born;

		public void setName(String v) {
			name = v;
		}

		public void setAge(int v) {
			age = v;
		}

		public void setBorn(Date v) {
			born = v;
		}
	}
}
