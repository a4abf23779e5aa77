/*
 * Collects request parameters in insertion order; getParams returns the live map itself, so
 * changes made through it show up here too.
 */
package com.privilia.net;

import java.util.LinkedHashMap;

/**
 * 请求参数: 有序的键值对，同名键再次 add 时替换旧值。
 */
public class PriviLiaParameters {

	private LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		mParams.put(key, value);
	}

	public LinkedHashMap<String, String> getParams() {
		return mParams;
	}
}
