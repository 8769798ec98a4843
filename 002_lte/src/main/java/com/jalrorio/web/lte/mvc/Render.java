/*
 * Base for view renderers, sharing one output encoding, UTF-8.
 */
package com.jalrorio.web.lte.mvc;

public abstract class Render {
	private static String encoding = "UTF-8";

	public static String getEncoding() {
		return encoding;
	}
	
	public abstract void render(ReqContext rc, String view);
}
