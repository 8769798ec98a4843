package com.jalrorio.web.utils;

import java.io.File;

import org.osgi.framework.Bundle;

public class BundleUtil {
	/**
	 * Removes the "reference:file:" prefix from a bundle location. On Windows the slash is removed
	 * too, so "reference:file:/C:/b" gives "C:/b".
	 */
	public static String getBundleUrl(Bundle bundle) {
		String home = null;
		if(File.separatorChar=='\\') {
			home = bundle.getLocation().replace("reference:file:/", "");
		}else {
			home = bundle.getLocation().replace("reference:file:", "");				
		}
		return home;
	}
}
