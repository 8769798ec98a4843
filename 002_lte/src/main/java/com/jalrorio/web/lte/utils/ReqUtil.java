/*
 * Static helpers over a servlet request: they copy its parameters into sorted maps, detect
 * Internet Explorer from the User-Agent, and build the file name part of a Content-Disposition
 * header. encodeFileName depends on isIE to choose between two header forms.
 */
package com.jalrorio.web.lte.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具
 */
public class ReqUtil {

	/**
	 * 请求的全部参数(值为String[])，按名称排序
	 */
	public static Map<String, Object> params(HttpServletRequest request) {
		// The TreeMap sorts by name but keeps the request's String[] values as they are.
		return new TreeMap<String, Object>(request.getParameterMap());
	}

	/**
	 * 名称以prefix开头的参数(值为String)，名称去掉prefix，按名称排序
	 */
	public static Map<String, Object> getParamsStartWith(HttpServletRequest request, String prefix) {
		Map<String, Object> params = new TreeMap<String, Object>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name.startsWith(prefix)) {
				// Takes the first value only; a parameter named exactly prefix is stored under the
				// key "".
				params.put(name.substring(prefix.length()), request.getParameter(name));
			}
		}
		return params;
	}

	public static boolean isIE(HttpServletRequest request) {
		String ua = request.getHeader("User-Agent");
		// "Trident" catches IE 11, whose User-Agent no longer has "MSIE"; a missing header counts
		// as not IE.
		return ua != null && (ua.contains("MSIE") || ua.contains("Trident"));
	}

	/**
	 * Content-disposition的文件名部分: IE为URL编码的filename，其他浏览器另加RFC 5987的filename*
	 */
	public static String encodeFileName(HttpServletRequest request, String fileName) throws UnsupportedEncodingException {
		// URLEncoder encodes form-style, so "+" becomes "%20" and the "*" it leaves alone becomes
		// "%2A"; for example "a b*.txt" becomes "a%20b%2A.txt".
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20").replace("*", "%2A");
		if (isIE(request)) {
			return "filename=\"" + encoded + "\"";
		}
		// The plain filename comes first, so a client that does not read filename* still gets a
		// name; one that does read it gets UTF-8.
		return "filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded;
	}
}
