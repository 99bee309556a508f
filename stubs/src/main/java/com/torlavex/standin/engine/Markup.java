// Stands in for the CM engine server: the attribute markup its functions take and give.
package com.torlavex.standin.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocks of named values between FS-tagged lines: P (CR), T (task), O (object or system info),
 * each holding D blocks with an N (name) and a V (value lines); "&lt;void&gt;" is an empty value.
 */
final class Markup
{
	static final char FS = (char) 28;

	/** One P, T or O block: its kind letter and its names with values (null when none was sent). */
	static final class Block
	{
		final char kind;
		final Map<String, String> values = new LinkedHashMap<String, String>();

		Block(char kind)
		{
			this.kind = kind;
		}

		String get(String name)
		{
			String v = values.get(name);
			return v == null ? "" : v;
		}
	}

	static List<Block> parse(String text)
	{
		List<Block> blocks = new ArrayList<Block>();
		Block cur = null;
		String name = null;
		List<String> value = null;
		boolean inName = false;
		for (String line : text.split("\n", -1))
		{
			String tag = line.length() > 2 && line.charAt(0) == '<'
				&& (line.charAt(1) == FS || line.length() > 3 && line.charAt(1) == '/' && line.charAt(2) == FS)
				? line.replace(String.valueOf(FS), "") : null;
			if (value != null)
			{
				if ("</v>".equals(tag))
				{
					String v = String.join("\n", value);
					cur.values.put(name, "<void>".equals(v) ? "" : v);
					value = null;
				}
				else
					value.add(line);
				continue;
			}
			if (inName)
			{
				if ("</n>".equals(tag))
					inName = false;
				else
					name = line;
				continue;
			}
			if (tag == null)
				continue;
			if ("<P>".equals(tag) || "<T>".equals(tag) || "<O>".equals(tag))
				blocks.add(cur = new Block(tag.charAt(1)));
			else if ("<D>".equals(tag))
				name = "";
			else if ("<N>".equals(tag))
				inName = true;
			else if ("<V>".equals(tag) && cur != null)
				value = new ArrayList<String>();
			else if ("</d>".equals(tag) && cur != null && name != null && !cur.values.containsKey(name))
				cur.values.put(name, null);
		}
		return blocks;
	}


	/** Writes blocks as the app's reader expects them. */
	static final class Writer
	{
		private final StringBuilder out = new StringBuilder();

		Writer begin(char kind)
		{
			out.append('<').append(FS).append(kind).append(">\n");
			return this;
		}

		Writer end(char kind)
		{
			out.append("</").append(FS).append(Character.toLowerCase(kind)).append(">\n");
			return this;
		}

		Writer data(String name, String value, boolean readOnly)
		{
			out.append('<').append(FS).append("D>\n");
			out.append('<').append(FS).append("N>\n").append(name).append('\n');
			out.append("</").append(FS).append("n>\n");
			out.append('<').append(FS).append("V>\n");
			out.append(value == null || value.length() == 0 ? "<void>" : value).append('\n');
			out.append("</").append(FS).append("v>\n");
			if (readOnly)
				out.append('<').append(FS).append("RO>\n");
			out.append("</").append(FS).append("d>\n");
			return this;
		}

		@Override
		public String toString()
		{
			return out.toString();
		}
	}
}
