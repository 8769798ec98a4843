/*
 * Loads one properties file eagerly in the constructor, and the getters then read only the loaded
 * Properties. Typed getters pass the raw string to TypeUtil, so blank and missing values follow
 * TypeUtil's defaults.
 */
package com.jalrorio.web.lte.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

/**
 * 读取UTF-8编码的.properties文件
 */
public class PropUtil {

	private final Properties prop = new Properties();

	public static PropUtil use(File file) {
		return new PropUtil(file);
	}

	public PropUtil(File file) {
		// A UTF-8 Reader is used because Properties.load from an InputStream reads ISO-8859-1;
		// try-with-resources closes the file even if parsing fails.
		try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
			prop.load(reader);
		} catch (IOException e) {
			// A missing or unreadable file fails at construction, as an unchecked exception that
			// carries the path.
			throw new UncheckedIOException("PropUtil, failt to load " + file, e);
		}
	}

	public String get(String key) {
		return prop.getProperty(key);
	}

	public String get(String key, String defValue) {
		// The default is used only when the key is absent; a key that is present with an empty
		// value returns "".
		return prop.getProperty(key, defValue);
	}

	/**
	 * 没有该key时为false
	 */
	public boolean getBoolean(String key) {
		return TypeUtil.toBoolean(prop.getProperty(key));
	}

	public int getInt(String key, int defValue) {
		// Blank values also give defValue; a non-numeric value such as "x" throws
		// NumberFormatException.
		return TypeUtil.toInt(prop.getProperty(key), defValue);
	}

	public Set<Object> keySet() {
		// This is the Properties' own key set, not a copy.
		return prop.keySet();
	}
}
