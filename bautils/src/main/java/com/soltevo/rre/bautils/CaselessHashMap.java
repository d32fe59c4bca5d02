package com.soltevo.rre.bautils;

import java.util.HashMap;

/**
 * A map of names, such as host names, whose keys match whatever their case.
 */
public class CaselessHashMap<V> extends HashMap<String, V> {

	private static final long serialVersionUID = 1L;

	public CaselessHashMap() {
		super();
	}

	public CaselessHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	@Override
	public V put(String key, V value) {
		// Keys are stored lowercased, so put("FAS1", v) leaves "fas1" in keySet.
		return super.put(key.toLowerCase(), value);
	}

	@Override
	public V get(Object key) {
		// A key that isn't a String throws ClassCastException.
		return super.get(((String) key).toLowerCase());
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(((String) key).toLowerCase());
	}
}
