/*
 * Stand-in for com.ibm.json.java.JSONObject (IBM JSON4J): a JSON object as a HashMap, handing on to json-simple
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
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Keys and values go into the map unchecked here, whereas JSON4J's JSONObject rejects a non-String
 * key or a non-JSON value with IllegalArgumentException.
 */
public class JSONObject extends org.json.simple.JSONObject {

	private static final long serialVersionUID = 1L;

	static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JSONObject();
		}

		public List creatArrayContainer() {
			return new JSONArray();
		}
	};

	public JSONObject() {
	}

	public static JSONObject parse(String json) throws IOException {
		return parse(new StringReader(json));
	}

	public static JSONObject parse(InputStream in) throws IOException {
		return parse(new InputStreamReader(in, "UTF-8"));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		Object parsed = parseAny(reader);
		if (!(parsed instanceof JSONObject)) {
			throw new IOException("The JSON text is not an object.");
		}
		return (JSONObject) parsed;
	}

	static Object parseAny(Reader reader) throws IOException {
		try {
			return new JSONParser().parse(reader, CONTAINERS);
		}
		catch (ParseException e) {
			throw new IOException("Invalid JSON: " + e);
		}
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
