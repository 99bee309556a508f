/*
 * Stand-in for com.ibm.json.java.JSONArray (IBM JSON4J): a JSON array as an ArrayList, handing on to json-simple
 * for parsing and serializing. Parsed objects and arrays nested inside are JSONObject and JSONArray again.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

public class JSONArray extends org.json.simple.JSONArray {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
	}

	public JSONArray(int initialCapacity) {
		ensureCapacity(initialCapacity);
	}

	public static JSONArray parse(String json) throws IOException {
		return parse(new StringReader(json));
	}

	public static JSONArray parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, "UTF-8"));
	}

	public static JSONArray parse(Reader reader) throws IOException {
		Object parsed = JSONObject.parseAny(reader);
		if (!(parsed instanceof JSONArray)) {
			throw new IOException("The JSON text is not an array.");
		}
		return (JSONArray) parsed;
	}

	public String serialize() throws IOException {
		return toJSONString();
	}

	/** The JSON text; verbose output is not indented here. */
	public String serialize(boolean verbose) throws IOException {
		return toJSONString();
	}

	public void serialize(OutputStream out) throws IOException {
		serialize(new OutputStreamWriter(out, "UTF-8"));
	}

	public void serialize(Writer writer) throws IOException {
		writeJSONString(writer);
		writer.flush();
	}
}
