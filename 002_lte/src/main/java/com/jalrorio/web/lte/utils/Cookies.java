/*
 * Keeps the cookies of an OkHttp client in one list held in memory and guarded by the instance
 * lock. A cookie arriving in a response replaces any stored cookie with the same name, domain and
 * path. Before each request, expired cookies are dropped and the cookies that match the URL are
 * returned.
 */
package com.jalrorio.web.lte.utils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttpUtil的cookie容器: 保存响应设置的cookie，之后发给匹配的请求
 */
public class Cookies implements CookieJar {

	private final List<Cookie> cookies = new ArrayList<Cookie>();

	@Override
	public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
		for (Cookie c : list) {
			// Name, domain and path together identify a cookie, so a new value or a new expiry
			// replaces the old entry instead of adding a second one.
			cookies.removeIf(o -> o.name().equals(c.name()) && o.domain().equals(c.domain()) && o.path().equals(c.path()));
			cookies.add(c);
		}
	}

	@Override
	public synchronized List<Cookie> loadForRequest(HttpUrl url) {
		long now = System.currentTimeMillis();
		// Purged on each load, so expired cookies are never sent and the list does not keep them.
		cookies.removeIf(c -> c.expiresAt() < now);
		List<Cookie> rst = new ArrayList<Cookie>();
		for (Cookie c : cookies) {
			// OkHttp's matches checks the cookie's domain, path and secure flag against the URL.
			if (c.matches(url)) {
				rst.add(c);
			}
		}
		return rst;
	}
}
