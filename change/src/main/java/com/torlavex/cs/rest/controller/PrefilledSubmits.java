/*
 * Keeps partially filled submit forms under string ids. The backing ConcurrentHashMap lets
 * concurrent requests put, read and remove entries without outside locking, and it rejects null
 * ids and values.
 */
package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Version("%full_filespec: PrefilledSubmits.java,1:java:W#1 %")
public class PrefilledSubmits {

	/**
	 * Pairs a submit name with its prefilled form data; both references are fixed at construction.
	 */
	public static class Prefilled {

		private final String submitName;
		private final FormData initialAttributes;

		public Prefilled(String submitName, FormData initialAttributes) {
			this.submitName = submitName;
			this.initialAttributes = initialAttributes;
		}

		public String getSubmitName() {
			return submitName;
		}

		public FormData getPartialForm() {
			return initialAttributes;
		}
	}

	private final Map<String, Prefilled> partials;

	public PrefilledSubmits() {
		partials = new ConcurrentHashMap<String, Prefilled>();
	}

	public void put(String id, Prefilled partialSubmit) {
		partials.put(id, partialSubmit);
	}

	/**
	 * Returns the entry, or null if the id is absent; removing while reading lets each entry be
	 * consumed once.
	 */
	public Prefilled remove(String id) {
		return partials.remove(id);
	}

	public Prefilled get(String id) {
		return partials.get(id);
	}

}
