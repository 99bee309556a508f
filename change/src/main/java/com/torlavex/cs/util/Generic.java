/*
 * Static factories that return new, mutable collections whose type arguments come from the
 * assignment target, plus two helpers: one builds a map from alternating keys and values, the
 * other makes a read-only copy of a map of lists. The class holds no state.
 */
package com.torlavex.cs.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Collection factories that let the compiler infer the type arguments.
 */
public class Generic {

	/**
	 * Every member is static, so no instance is ever made.
	 */
	private Generic() {
	}

	public static <T> ArrayList<T> arrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> arrayList(int initialCapacity) {
		return new ArrayList<T>(initialCapacity);
	}

	public static <T> ArrayList<T> arrayList(Collection<? extends T> values) {
		return new ArrayList<T>(values);
	}

	public static <T> ArrayList<T> arrayList(T... values) {
		// The varargs array is copied into a new ArrayList, so the result can grow, unlike the
		// fixed-size Arrays.asList view.
		return new ArrayList<T>(Arrays.asList(values));
	}

	public static <K, V> HashMap<K, V> hashMap() {
		return new HashMap<K, V>();
	}

	public static <K, V> HashMap<K, V> hashMap(int initialCapacity) {
		return new HashMap<K, V>(initialCapacity);
	}

	public static <K, V> HashMap<K, V> hashMap(Map<? extends K, ? extends V> map) {
		return new HashMap<K, V>(map);
	}

	/**
	 * A map of the given keys and values, alternating: key, value, key, value...
	 *
	 * @throws IllegalArgumentException for an odd number of arguments
	 */
	public static <T> HashMap<T, T> hashMap(T... keysAndValues) {
		// Checking before the loop guarantees that keysAndValues[i + 1] exists. For ("a", "1",
		// "b"), the length is 3, so this throws.
		if (keysAndValues.length % 2 != 0) {
			throw new IllegalArgumentException("keys and values must come in pairs");
		}
		HashMap<T, T> map = new HashMap<T, T>(keysAndValues.length);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			// A repeated key keeps its last value: ("a", "1", "a", "2") gives {a=2}.
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public static <T> HashSet<T> hashSet() {
		return new HashSet<T>();
	}

	public static <T> HashSet<T> hashSet(int initialCapacity) {
		return new HashSet<T>(initialCapacity);
	}

	public static <T> HashSet<T> hashSet(Collection<? extends T> values) {
		return new HashSet<T>(values);
	}

	public static <T> HashSet<T> hashSet(T... values) {
		// Duplicate values collapse, so ("x", "x") gives a set of one.
		return new HashSet<T>(Arrays.asList(values));
	}

	public static <K, V> ConcurrentHashMap<K, V> concurrentHashMap() {
		return new ConcurrentHashMap<K, V>();
	}

	public static <K, V> ConcurrentHashMap<K, V> concurrentHashMap(Map<? extends K, ? extends V> map) {
		return new ConcurrentHashMap<K, V>(map);
	}

	public static <K, V> LinkedHashMap<K, V> linkedHashMap() {
		return new LinkedHashMap<K, V>();
	}

	public static <K, V> LinkedHashMap<K, V> linkedHashMap(int initialCapacity) {
		return new LinkedHashMap<K, V>(initialCapacity);
	}

	/**
	 * A read-only copy of a map of lists, whose lists are read-only too.
	 */
	public static <K, V> Map<K, List<V>> unmodifableMapOfLists(Map<K, ? extends List<V>> map) {
		Map<K, List<V>> copy = new HashMap<K, List<V>>(map.size());
		for (Map.Entry<K, ? extends List<V>> entry : map.entrySet()) {
			// Each list is copied before it is wrapped, so later changes to the source map or its
			// lists do not show in the copy. The keys and elements themselves are shared, not
			// copied.
			copy.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<V>(entry.getValue())));
		}
		return Collections.unmodifiableMap(copy);
	}
}
