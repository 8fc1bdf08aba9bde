/*
 * Holds a request's named string parameters in a LinkedHashMap; putting a name again replaces its
 * value but keeps the name's first position.
 */
package com.heyzap.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request's parameters, by name, in the order they were put.
 */
public class RequestParameters {
	final Map<String, String> params = new LinkedHashMap<String, String>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public String get(String key) {
		return params.get(key);
	}
}
