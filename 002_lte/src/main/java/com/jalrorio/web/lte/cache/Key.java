/*
 * Cache key built from a name and a list of values, with equality and hash that look inside nested
 * arrays so separately built parameter arrays with equal contents match.
 */
package com.jalrorio.web.lte.cache;

import java.util.Arrays;
import java.util.Objects;

/**
 * 缓存键: 名称加上各个值，值为数组时按内容比较
 */
public class Key {

	private final String name;
	private final Object[] values;

	public Key(String name, Object... values) {
		this.name = name;
		this.values = values;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Key)) {
			return false;
		}
		Key other = (Key) obj;
		// new Key("q", 1, new Object[]{2}) equals another key built the same way, though the inner
		// arrays are different objects.
		return Objects.equals(name, other.name) && Arrays.deepEquals(values, other.values);
	}

	@Override
	public int hashCode() {
		// Built from the same deep view as equals, so equal keys always hash alike.
		return 31 * Objects.hashCode(name) + Arrays.deepHashCode(values);
	}
}
