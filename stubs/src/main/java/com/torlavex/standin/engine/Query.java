// Stands in for the CM engine server: its query language, over the objects of one database.
package com.torlavex.standin.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates the query forms the app sends: attr='v' (and !=, &lt;, &gt;, &lt;=, &gt;=, match with * and ?),
 * and, or, not, parentheses, cr('N'), task('N'), cvid='N', is_REL_of(...), has_REL(...), has_no_REL(...).
 * An argument of the relation forms is a query, a quoted object name or four-part name, or a cvid.
 */
final class Query
{
	/** Thrown for a query the evaluator cannot read. */
	static final class SyntaxException extends Exception
	{
		SyntaxException(String message)
		{
			super(message);
		}
	}

	private interface Pred
	{
		boolean test(Store.Obj o);
	}

	private static final Pattern TOKEN = Pattern.compile(
		"\\s*(?:('(?:[^']|'')*'|\"[^\"]*\")|(<=|>=|!=|=|<|>|\\(|\\)|,)|([A-Za-z_][A-Za-z0-9_:]*|-?[0-9]+(?:\\.[0-9]+)?))");

	private final Store store;
	private final List<String> tokens = new ArrayList<String>();
	private int pos;

	private Query(Store store, String text) throws SyntaxException
	{
		this.store = store;
		Matcher m = TOKEN.matcher(text);
		int at = 0;
		while (at < text.length())
		{
			if (text.substring(at).trim().length() == 0)
				break;
			if (!m.find(at) || m.start() != at)
				throw new SyntaxException("Unexpected text in query at: " + text.substring(at));
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
			at = m.end();
		}
	}

	/** The objects of the store that match the query, in cvid order. */
	static List<Store.Obj> run(Store store, String text) throws SyntaxException
	{
		Query q = new Query(store, text);
		Pred p = q.tokens.isEmpty() ? null : q.or();
		if (q.pos < q.tokens.size())
			throw new SyntaxException("Unexpected '" + q.tokens.get(q.pos) + "' in query");
		List<Store.Obj> out = new ArrayList<Store.Obj>();
		synchronized (store)
		{
			for (Store.Obj o : store.objects.values())
				if (p == null || p.test(o))
					out.add(o);
		}
		return out;
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : "";
	}

	private String next() throws SyntaxException
	{
		if (pos >= tokens.size())
			throw new SyntaxException("Query ends too early");
		return tokens.get(pos++);
	}

	private void expect(String t) throws SyntaxException
	{
		if (!t.equals(next()))
			throw new SyntaxException("Expected '" + t + "' in query");
	}

	private Pred or() throws SyntaxException
	{
		final Pred a = and();
		if (!"or".equalsIgnoreCase(peek()))
			return a;
		pos++;
		final Pred b = or();
		return new Pred() { public boolean test(Store.Obj o) { return a.test(o) || b.test(o); } };
	}

	private Pred and() throws SyntaxException
	{
		final Pred a = not();
		if (!"and".equalsIgnoreCase(peek()))
			return a;
		pos++;
		final Pred b = and();
		return new Pred() { public boolean test(Store.Obj o) { return a.test(o) && b.test(o); } };
	}

	private Pred not() throws SyntaxException
	{
		if ("not".equalsIgnoreCase(peek()))
		{
			pos++;
			final Pred a = not();
			return new Pred() { public boolean test(Store.Obj o) { return !a.test(o); } };
		}
		return primary();
	}

	private static String unquote(String t)
	{
		if (t.startsWith("'"))
			return t.substring(1, t.length() - 1).replace("''", "'");
		if (t.startsWith("\""))
			return t.substring(1, t.length() - 1);
		return t;
	}

	private Pred primary() throws SyntaxException
	{
		String t = next();
		if ("(".equals(t))
		{
			Pred p = or();
			expect(")");
			return p;
		}
		if (!Character.isLetter(t.charAt(0)) && t.charAt(0) != '_')
			throw new SyntaxException("Unexpected '" + t + "' in query");
		if ("(".equals(peek()))
			return function(t);
		final String attr = t;
		final String op = next();
		if ("match".equalsIgnoreCase(op))
		{
			final Pattern glob = Pattern.compile(unquote(next()).replace(".", "\\.").replace("*", ".*").replace("?", "."));
			return new Pred() { public boolean test(Store.Obj o) { return glob.matcher(raw(o, attr)).matches(); } };
		}
		if (!op.matches("<=|>=|!=|=|<|>"))
			throw new SyntaxException("Unknown operator '" + op + "' in query");
		String v = next();
		if ("time".equals(v) && "(".equals(peek()))
		{
			pos++;
			v = unquote(next());
			expect(")");
			Long secs = store.parseTime(v);
			if (secs == null)
				throw new SyntaxException("Unreadable time '" + v + "'");
			v = secs.toString();
		}
		final String value = unquote(v);
		return new Pred() { public boolean test(Store.Obj o) { return compare(raw(o, attr), value, op); } };
	}

	private String raw(Store.Obj o, String attr)
	{
		return attr.matches("cvid|displayname|objectname|status") ? store.value(o, attr, null) : o.get(attr);
	}

	private static boolean compare(String a, String b, String op)
	{
		int c;
		if (a.matches("-?[0-9]+(\\.[0-9]+)?") && b.matches("-?[0-9]+(\\.[0-9]+)?"))
			c = Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		else if ("=".equals(op) || "!=".equals(op))
			c = a.equals(b) ? 0 : 1;
		else
			c = a.compareTo(b);
		return "=".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : "<".equals(op) ? c < 0
			: ">".equals(op) ? c > 0 : "<=".equals(op) ? c <= 0 : c >= 0;
	}

	private Pred function(String name) throws SyntaxException
	{
		expect("(");
		if ("cr".equals(name) || "task".equals(name))
		{
			final String key = "cr".equals(name) ? "problem_number" : "task_number";
			final String type = "cr".equals(name) ? "problem" : "task";
			final String number = store.qualify(unquote(next()));
			expect(")");
			return new Pred() { public boolean test(Store.Obj o) { return type.equals(o.type()) && number.equals(o.get(key)); } };
		}
		final boolean negate = name.startsWith("has_no_");
		final boolean forward = name.startsWith("is_") && name.endsWith("_of");
		if (!forward && !name.startsWith("has_"))
			throw new SyntaxException("Unknown query function '" + name + "'");
		final String rel = forward ? name.substring(3, name.length() - 3) : name.substring(negate ? 7 : 4);
		// a ghost CR named as the app names it relates to the tasks its snapshot lists
		final List<String> ghostTasks = forward && "associated_task".equals(rel) ? store.ghostTasks(unquote(peek())) : new ArrayList<String>();
		final Set<Integer> others = argument();
		return new Pred()
		{
			public boolean test(Store.Obj o)
			{
				boolean found = false;
				synchronized (store)
				{
					for (Store.Rel r : store.relations)
						if (r.name.equals(rel) && (forward ? r.to == o.cvid && (others == null || others.contains(r.from))
							: r.from == o.cvid && (others == null || others.contains(r.to))))
							found = true;
				}
				return (found || "task".equals(o.type()) && ghostTasks.contains(o.get("task_number"))) != negate;
			}
		};
	}

	/** Reads the argument of a relation form up to its ')': null for none, else the cvids it names. */
	private Set<Integer> argument() throws SyntaxException
	{
		if (")".equals(peek()))
		{
			pos++;
			return null;
		}
		Set<Integer> out = new HashSet<Integer>();
		String t = peek();
		if ((t.startsWith("'") || t.startsWith("\"") || t.matches("[0-9]+")) && ")".equals(pos + 1 < tokens.size() ? tokens.get(pos + 1) : ""))
		{
			pos += 2;
			Store.Obj o = store.byName(unquote(t));
			if (o != null)
				out.add(Integer.valueOf(o.cvid));
			return out;
		}
		final Pred p = or();
		expect(")");
		synchronized (store)
		{
			for (Store.Obj o : store.objects.values())
				if (p.test(o))
					out.add(Integer.valueOf(o.cvid));
		}
		return out;
	}
}
