/*
 * Holds a single Gson instance that is configured once and used by every toJson and parse call.
 */
package com.jalrorio.web.lte.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;
import com.jalrorio.web.lte.db.Record;

import java.lang.reflect.Type;

/**
 * json转换，Record写成其列的平面对象
 */
public class GsonUtil {

	/**
	 * A hierarchy adapter, so subclasses of Record are also written as their column map;
	 * serializeNulls keeps null columns as JSON null; the date pattern applies both when writing
	 * and when parsing.
	 */
	private static final Gson gson = new GsonBuilder()
			.registerTypeHierarchyAdapter(Record.class, (JsonSerializer<Record>) (src, type, ctx) -> ctx.serialize(src.getColumns()))
			.serializeNulls().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public static String toJson(Object obj) {
		return gson.toJson(obj);
	}

	public static <T> T parse(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	public static <T> T parse(String json, Type type) {
		return gson.fromJson(json, type);
	}
}
