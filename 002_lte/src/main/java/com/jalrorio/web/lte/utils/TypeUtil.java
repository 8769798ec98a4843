/*
 * Turns strings, and in the toX methods also Numbers and Booleans, into typed values. Blank input
 * is checked before any parsing, and text is trimmed before it is parsed. cast branches on the
 * exact target class, and an unknown type ends in IllegalArgumentException.
 */
package com.jalrorio.web.lte.utils;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 类型转换: null或空白得到null(基本类型得到其默认值)
 */
public class TypeUtil {

	/**
	 * 把字符串转换成setter或action参数的类型
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object cast(Class<?> type, String value) {
		// String and Object targets get the value unchanged, even when it is null or blank, before
		// the blank check below.
		if (type == String.class || type == Object.class) {
			return value;
		}
		if (StringUtils.isBlank(value)) {
			// A one-element primitive array holds the type's default: int gives 0, boolean gives
			// false, char gives '\0'; wrapper types give null.
			return type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0) : null;
		}
		value = value.trim();
		if (type == int.class || type == Integer.class) {
			// Strict parsing: " 12 " gives 12 after the trim, while "1.5" or "x" throws
			// NumberFormatException.
			return Integer.valueOf(value);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(value);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(value);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(value);
		} else if (type == byte.class || type == Byte.class) {
			return Byte.valueOf(value);
		} else if (type == boolean.class || type == Boolean.class) {
			// Anything other than "true", in any case, gives false; "yes" gives false.
			return Boolean.valueOf(value);
		} else if (type == char.class || type == Character.class) {
			// Only the first character is kept, so "abc" gives 'a'.
			return value.charAt(0);
		} else if (type == BigDecimal.class) {
			return new BigDecimal(value);
		} else if (type == Date.class) {
			try {
				// The date-time pattern is tried before the date-only one; if neither matches, the
				// ParseException is rethrown unchecked.
				return DateUtils.parseDate(value, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		} else if (type.isEnum()) {
			// The text must be the exact constant name, otherwise Enum.valueOf throws
			// IllegalArgumentException.
			return Enum.valueOf((Class<Enum>) type, value);
		}
		throw new IllegalArgumentException("TypeUtil->cast, unsupported type: " + type.getName());
	}

	public static String toString(Object value) {
		return value == null ? "" : value.toString();
	}

	public static Integer toInt(Object value) {
		// Numbers are narrowed, so 3.9 gives 3, while the string "3.9" throws; non-Number objects
		// are parsed from toString.
		return isBlank(value) ? null : (value instanceof Number) ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
	}

	public static int toInt(Object value, int defValue) {
		// The default is used only for blank input; text that is not a number still throws.
		return isBlank(value) ? defValue : toInt(value);
	}

	public static Long toLong(Object value) {
		return isBlank(value) ? null : (value instanceof Number) ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
	}

	public static long toLong(Object value, long defValue) {
		return isBlank(value) ? defValue : toLong(value);
	}

	public static Double toDouble(Object value) {
		return isBlank(value) ? null : (value instanceof Number) ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
	}

	public static double toDouble(Object value, double defValue) {
		return isBlank(value) ? defValue : toDouble(value);
	}

	/**
	 * null或空白得到0
	 */
	public static byte toByte(Object value) {
		// byteValue wraps around: 300 gives 44.
		return isBlank(value) ? 0 : (value instanceof Number) ? ((Number) value).byteValue() : Byte.parseByte(value.toString().trim());
	}

	/**
	 * 仅"true"(不分大小写)为true
	 */
	public static boolean toBoolean(Object value) {
		// Boolean objects are returned as they are; anything else is true only for the text
		// "true".
		return isBlank(value) ? false : (value instanceof Boolean) ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
	}

	private static boolean isBlank(Object value) {
		// Judged on toString, so whitespace-only text, or any object whose toString is blank,
		// counts as blank.
		return value == null || StringUtils.isBlank(value.toString());
	}
}
