/*
 * Checks how a web system collects modules, widgets and menu trees from several applications. One
 * test builds real applications with overlapping menu ids and checks the merged top level and
 * submenus: their order, which menu objects are kept, and the module linked to each leaf. The
 * other test checks a single module's per-locale names and titles, URL, visibility flag and menu
 * path.
 */
package com.jalrorio.web.lte;

import static org.junit.jupiter.api.Assertions.*;

import com.jalrorio.web.*;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoWebMenuTest {
	static final int MAX = Integer.MAX_VALUE;
	static final Locale L = Locale.CHINA;

	/**
	 * Links the menus into one path, each later one via next(true), and returns the root; at least
	 * one menu is required.
	 */
	static SystemMenuPath chain(SystemMenu... ms) {
		SystemMenuPath p = new SystemMenuPath().menu(ms[0]);
		for (int i = 1; i < ms.length; i++) p = p.next(true).menu(ms[i]);
		return p.root();
	}

	static SystemMenu m(String id, int index) {
		return new SystemMenu().id(id).index(index);
	}

	/**
	 * Renders a list as "id:index" pairs, for example "help:0 sys:1".
	 */
	static String ids(List<SystemMenu> l) {
		return l.stream().map(x -> x.id() + ":" + x.index()).collect(Collectors.joining(" "));
	}

	@Test
	void modulesWidgetsAndMenuOverAllApplications(@TempDir Path dir) throws Exception {
		Properties p = new Properties();
		// Port 0 lets the system pick a free port; the socket is closed before the server is
		// created, so the port is free again.
		try (ServerSocket ss = new ServerSocket(0)) { p.setProperty("web.port", "" + ss.getLocalPort()); }
		p.setProperty("session.timeout", "" + WebServer.sessionTimeout());
		WebServer ws = WebServer.create("do-web-menu-test", p);
		WebSystem sys = ws.createWebSystem();
		ClassLoader cl = getClass().getClassLoader();
		WebApplication a1 = new DefaultWebApplication("/m1", sys, dir.toFile(), cl, "1"),
				a2 = new DefaultWebApplication("/m2", sys, dir.toFile(), cl, "1");
		// sysA and mB's "sys" share an id, as do help and mD's "help", so the merge behaviour for
		// duplicate ids can be checked.
		SystemMenu sysA = m("sys", MAX), help = m("help", 0);
		DoWebModule mA = new DoWebModule(a1, "A", "", chain(sysA, m("users", 2))),
				mB = new DoWebModule(a1, "B", "", chain(m("sys", 1), m("roles", 1))),
				mC = new DoWebModule(a1, "C", "", chain(help)),
				mD = new DoWebModule(a1, "D", "", chain(m("help", 5))),
				mN = new DoWebModule(a1, "N", "", null),
				mE = new DoWebModule(a2, "E", "", chain(m("zeta", 9), m("logs", MAX)));
		// mN has no menu path; it must still appear among the modules but add no menu entry.
		for (DoWebModule x : List.of(mA, mB, mC, mD, mN)) a1.addWebModule(x);
		a2.addWebModule(mE);
		// A dynamic proxy whose every method returns null, so the widget only needs an identity
		// for the assertions.
		WebWidget w = (WebWidget) Proxy.newProxyInstance(cl, new Class[] { WebWidget.class }, (o, mm, a) -> null);
		a2.addWebWidget(w);
		sys.addWebApplication(a1);
		sys.addWebApplication(a2);
		// Compared as sets, because only membership across both applications is checked, not
		// order.
		assertEquals(new HashSet<>(List.of(mA, mB, mC, mD, mN, mE)), new HashSet<>(sys.listWebModule()));
		assertEquals(1, sys.listWebWidget().size());
		assertSame(w, sys.listWebWidget().get(0));

		List<SystemMenu> top = sys.getSystemMenu("", L);
		// Expected: duplicates merge to the first-added object with the lowest index, so sys keeps
		// sysA but shows 1, help stays 0, and the ids are sorted by index.
		assertEquals("help:0 sys:1 zeta:9", ids(top));
		assertSame(help, top.get(0));
		assertSame(sysA, top.get(1));
		List<SystemMenu> sub = sys.getSystemMenu("/sys", L);
		assertEquals("roles:1 users:2", ids(sub));
		// The leaf of mA's chain carries mA as its module.
		assertSame(mA, sub.get(1).module());
		// Menus from the second application appear, and an index of Integer.MAX_VALUE is still
		// listed.
		assertEquals("logs:" + MAX, ids(sys.getSystemMenu("/zeta", L)));
		// A path that no module defines gives an empty list, not null.
		assertEquals("", ids(sys.getSystemMenu("/none", L)));
	}

	@Test
	void moduleNamesTitlesUrlVisibilityAndMenuPath() {
		SystemMenuPath path = chain(m("sys", 1), m("users", 2));
		DoWebModule mod = new DoWebModule(null, "Users", "User admin", path);
		// Only the CHINA locale gets the localized text; Locale.US falls back to the constructor's
		// name and title.
		mod.setName(L, "用户");
		mod.setTitle(L, "用户管理");
		assertEquals(List.of("用户", "Users", "用户管理", "User admin"),
				List.of(mod.getName(L), mod.getName(Locale.US), mod.getTitle(L), mod.getTitle(Locale.US)));
		// setModuleUrl returns the module, so the call can be chained.
		assertEquals("/m1/users", mod.setModuleUrl("/m1/users").getModuleUrl());
		assertTrue(mod.visiable());
		mod.visiable(false);
		assertFalse(mod.visiable());
		SystemMenuPath got = mod.getSystemMenu(L);
		assertSame(path, got);
		// The module is attached to the leaf menu only, not to the root.
		assertNull(got.menu().module());
		assertSame(mod, got.next(false).menu().module());
		// A module built without a path returns null for its menu.
		assertNull(new DoWebModule(null, "N", "", null).getSystemMenu(L));
	}
}
