// Stands in for the CM engine server: the database one engine serves, kept in memory.
package com.torlavex.standin.engine;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * CRs, tasks and other objects by cvid with their attributes, the relations between them, the users
 * with their roles, system information, temp files and snapshots of one database.
 */
final class Store
{
	/** One object (CR, task, attachment, misc object or system object). */
	static final class Obj
	{
		final int cvid;
		final Map<String, String> attrs = new LinkedHashMap<String, String>();
		final Map<String, Long> modified = new TreeMap<String, Long>();

		Obj(int cvid)
		{
			this.cvid = cvid;
		}

		String get(String name)
		{
			String v = attrs.get(name);
			return v == null ? "" : v;
		}

		String type()
		{
			return get("cvtype");
		}
	}

	/** A relation from one object to another under a name. */
	static final class Rel
	{
		final String name;
		final int from;
		final int to;

		Rel(String name, int from, int to)
		{
			this.name = name;
			this.from = from;
			this.to = to;
		}
	}

	/** A temp file open for writing or reading. */
	static final class TempFile
	{
		final String name;
		final boolean binary;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		int readPos;

		TempFile(String name, boolean binary)
		{
			this.name = name;
			this.binary = binary;
		}
	}

	final String path;
	final Map<Integer, Obj> objects = new TreeMap<Integer, Obj>();
	final List<Rel> relations = new ArrayList<Rel>();
	final Map<String, List<String>> users = new TreeMap<String, List<String>>();
	final Map<String, String> passwords = new TreeMap<String, String>();
	final Map<String, String> systemInfo = new TreeMap<String, String>();
	/** host:port of the engine's object registrar once the engine has started */
	volatile String registrarAddress;
	final Map<String, String> env = new TreeMap<String, String>();
	/** Temp files by handle, and the paths they were stored under. */
	final Map<Integer, TempFile> openFiles = new TreeMap<Integer, TempFile>();
	final Map<String, byte[]> files = new TreeMap<String, byte[]>();
	/** Snapshots by CR id, then attribute name. */
	final Map<String, Map<String, String>> snapshots = new TreeMap<String, Map<String, String>>();
	String guid = "";
	String crproc = "";
	String instance = "probtrac";
	String centralGuid = "";
	String centralServer = "";
	boolean centralFlag;
	private int nextCvid = 1000;
	private int nextCr = 1;
	private int nextTask = 1;
	private int nextFile = 1;

	Store(String path)
	{
		this.path = path;
	}

	synchronized int newFileHandle()
	{
		return nextFile++;
	}

	synchronized int peekCrNumber()
	{
		return nextCr;
	}

	/** Creates an object of the given type; CRs and tasks get the next number in sequence. */
	synchronized Obj create(String cvtype, String owner)
	{
		Obj o = new Obj(nextCvid++);
		String now = Long.toString(System.currentTimeMillis() / 1000);
		o.attrs.put("cvtype", cvtype);
		// the object's type, the third part of its four-part name, is an attribute of its own as well
		o.attrs.put("type", cvtype);
		if ("problem".equals(cvtype))
		{
			String n = qualify(Integer.toString(nextCr++));
			o.attrs.put("problem_number", n);
			o.attrs.put("name", "problem" + n);
		}
		else if ("task".equals(cvtype))
		{
			String n = qualify(Integer.toString(nextTask++));
			o.attrs.put("task_number", n);
			o.attrs.put("name", "task" + n);
		}
		else
			o.attrs.put("name", cvtype + o.cvid);
		o.attrs.put("version", "1");
		o.attrs.put("instance", instance);
		o.attrs.put("owner", owner);
		o.attrs.put("modify_user", owner);
		o.attrs.put("create_time", now);
		o.attrs.put("modify_time", now);
		objects.put(Integer.valueOf(o.cvid), o);
		return o;
	}

	synchronized void set(Obj o, String name, String value)
	{
		long now = System.currentTimeMillis() / 1000;
		o.attrs.put(name, value);
		o.modified.put(name, Long.valueOf(now));
		o.attrs.put("modify_time", Long.toString(now));
	}

	synchronized void delete(Obj o)
	{
		objects.remove(Integer.valueOf(o.cvid));
		for (int i = relations.size() - 1; i >= 0; i--)
		{
			Rel r = relations.get(i);
			if (r.from == o.cvid || r.to == o.cvid)
				relations.remove(i);
		}
	}

	synchronized Obj byCvid(int cvid)
	{
		return objects.get(Integer.valueOf(cvid));
	}

	synchronized Obj byNumber(String cvtype, String number)
	{
		String key = "task".equals(cvtype) ? "task_number" : "problem_number";
		for (Obj o : objects.values())
			if (cvtype.equals(o.type()) && qualify(number).equals(o.get(key)))
				return o;
		return null;
	}

	/**
	 * A CR or task number as this database names it: in a DCM database a number starts with the database's
	 * DCM id and delimiter, which a bare number is given.
	 */
	String qualify(String number)
	{
		String dcmDbid = systemInfo.get(""), delimiter = systemInfo.get("dcm_delimiter");
		number = number.trim();
		return dcmDbid == null || dcmDbid.isEmpty() || delimiter == null || number.contains(delimiter) ? number
			: dcmDbid + delimiter + number;
	}

	/** Finds an object by a cvid, a four-part name (instance/cvtype/name/version) or an object name. */
	synchronized Obj byName(String ref)
	{
		ref = ref.trim();
		if (ref.matches("[0-9]+"))
			return byCvid(Integer.parseInt(ref));
		for (Obj o : objects.values())
			if (ref.equals(fourPartName(o)) || ref.equals(objectName(o)))
				return o;
		return null;
	}

	static String fourPartName(Obj o)
	{
		return o.get("instance") + "/" + o.type() + "/" + o.get("name") + "/" + o.get("version");
	}

	static String objectName(Obj o)
	{
		return o.get("name") + "~" + o.get("version") + ":" + o.type() + ":" + o.get("instance");
	}

	synchronized boolean relate(String name, int from, int to)
	{
		for (Rel r : relations)
			if (r.name.equals(name) && r.from == from && r.to == to)
				return false;
		relations.add(new Rel(name, from, to));
		return true;
	}

	synchronized boolean unrelate(String name, int from, int to)
	{
		for (int i = 0; i < relations.size(); i++)
		{
			Rel r = relations.get(i);
			if (r.name.equals(name) && r.from == from && r.to == to)
			{
				relations.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Objects related from the given one under the name (or under any name if name is empty). */
	synchronized List<Obj> relatedTo(int from, String name)
	{
		List<Obj> out = new ArrayList<Obj>();
		for (Rel r : relations)
			if (r.from == from && (name.length() == 0 || r.name.equals(name)) && byCvid(r.to) != null)
				out.add(byCvid(r.to));
		return out;
	}

	/** Objects relating to the given one under the name. */
	synchronized List<Obj> relatedFrom(int to, String name)
	{
		List<Obj> out = new ArrayList<Obj>();
		for (Rel r : relations)
			if (r.to == to && r.name.equals(name) && byCvid(r.from) != null)
				out.add(byCvid(r.from));
		return out;
	}

	/**
	 * The numbers of the tasks a ghost CR (the snapshot of a CR of another database of the cluster) lists as
	 * its associated tasks, the CR named as the app names it (dbid/problem/problemN/1).
	 */
	synchronized List<String> ghostTasks(String fourPartName)
	{
		String[] parts = fourPartName.split("/");
		Map<String, String> ghost = parts.length == 4 && parts[2].startsWith("problem")
			? snapshots.get(parts[0] + systemInfo.get("dcm_delimiter") + parts[2].substring(7)) : null;
		return associatedTasks(ghost);
	}

	/** The numbers of the tasks a CR's snapshot lists as its associated tasks (none for no snapshot). */
	static List<String> associatedTasks(Map<String, String> snapshot)
	{
		String tasks = snapshot == null ? null : snapshot.get("associated_tasks");
		return tasks == null || tasks.isEmpty() ? new ArrayList<String>() : java.util.Arrays.asList(tasks.split("\\|"));
	}

	/** The value of an attribute or of a property every object has (cvid, from_db_path, displayname, objectname, times as dates). */
	String value(Obj o, String name, String dateFormat)
	{
		if ("cvid".equals(name))
			return Integer.toString(o.cvid);
		if ("from_db_path".equals(name))
			return path;
		if ("displayname".equals(name))
			return o.get("task".equals(o.type()) ? "task_number" : "problem".equals(o.type()) ? "problem_number" : "name");
		if ("objectname".equals(name))
			return objectName(o);
		if (("create_time".equals(name) || "modify_time".equals(name)) && o.attrs.containsKey(name))
			return formatTime(Long.parseLong(o.get(name)), dateFormat);
		if ("status".equals(name) && !o.attrs.containsKey(name))
			return o.get("crstatus");
		// an object made here belongs to the cluster of the database
		if ("cluster_id".equals(name) && !o.attrs.containsKey(name))
			return centralGuid;
		return o.get(name);
	}

	/** Renders epoch seconds with a strftime-style format (the CCM_DATETIME_FMT the app sends). */
	static String formatTime(long secs, String fmt)
	{
		return new SimpleDateFormat(javaPattern(fmt), Locale.US).format(new Date(secs * 1000));
	}

	/** The SimpleDateFormat pattern of a strftime-style format; the default is "%a %b %d %H:%M:%S %Y". */
	static String javaPattern(String fmt)
	{
		if (fmt == null || fmt.length() == 0)
			fmt = "%a %b %d %H:%M:%S %Y";
		StringBuilder java = new StringBuilder();
		for (int i = 0; i < fmt.length(); i++)
		{
			char c = fmt.charAt(i);
			if (c != '%' || i + 1 == fmt.length())
			{
				java.append(Character.isLetter(c) ? "'" + c + "'" : c == '\'' ? "''" : String.valueOf(c));
				continue;
			}
			char s = fmt.charAt(++i);
			String p = s == 'a' ? "EEE" : s == 'A' ? "EEEE" : s == 'b' || s == 'h' ? "MMM" : s == 'B' ? "MMMM"
				: s == 'd' ? "dd" : s == 'e' ? "d" : s == 'H' ? "HH" : s == 'I' ? "hh" : s == 'M' ? "mm"
				: s == 'm' ? "MM" : s == 'p' ? "a" : s == 'S' ? "ss" : s == 'Y' ? "yyyy" : s == 'y' ? "yy"
				: s == 'Z' ? "zzz" : s == 'j' ? "DDD" : s == '%' ? "%" : "";
			java.append(p);
		}
		return java.toString();
	}

	private static final String[] TIME_PATTERNS = { "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
		"MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "EEE MMM dd HH:mm:ss zzz yyyy", "dd.MM.yyyy HH:mm:ss", "yyyy/MM/dd",
		"yyyy-MM-dd", "MM/dd/yyyy", "MM/dd/yy" };

	/** Epoch seconds of a date written in the session's format or a common one, or as "i" and epoch seconds; null if unreadable. */
	Long parseTime(String text)
	{
		text = text.trim();
		if (text.matches("i?[0-9]+"))
			return Long.valueOf(text.replace("i", ""));
		List<String> patterns = new ArrayList<String>();
		patterns.add(javaPattern(env.get("CCM_DATETIME_FMT")));
		patterns.addAll(java.util.Arrays.asList(TIME_PATTERNS));
		for (String p : patterns)
		{
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
			f.setLenient(false);
			java.text.ParsePosition pos = new java.text.ParsePosition(0);
			Date d = f.parse(text, pos);
			if (d != null && pos.getIndex() == text.length())
				return Long.valueOf(d.getTime() / 1000);
		}
		return null;
	}

	/** The users file text: one line "user=role,role" per user. */
	synchronized String usersText()
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, List<String>> e : users.entrySet())
			b.append(e.getKey()).append('=').append(String.join(",", e.getValue())).append('\n');
		return b.toString();
	}

	/** Replaces users and roles from the users file text (comment lines start with #). */
	synchronized void setUsersText(String text)
	{
		users.clear();
		for (String line : text.split("\r?\n"))
		{
			int eq = line.indexOf('=');
			if (line.trim().startsWith("#") || eq <= 0)
				continue;
			List<String> roles = new ArrayList<String>();
			for (String r : line.substring(eq + 1).split(","))
				if (r.trim().length() > 0)
					roles.add(r.trim());
			users.put(line.substring(0, eq).trim(), roles);
		}
	}

	/**
	 * Reads seed lines: "user NAME [password=PW]: role role", "system NAME=value" (with \n for line
	 * breaks), "cr attr=value|attr=value", "task ...", "TYPE ..." of another type, "instance NAME".
	 */
	void seed(Reader in) throws IOException
	{
		BufferedReader r = new BufferedReader(in);
		for (String line; (line = r.readLine()) != null;)
		{
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#") || line.startsWith("database "))
				continue;
			int sp = line.indexOf(' ');
			String kind = line.substring(0, sp), rest = line.substring(sp + 1).trim();
			if ("user".equals(kind))
			{
				int colon = rest.indexOf(':');
				String[] head = rest.substring(0, colon).trim().split("\\s+");
				if (head.length > 1 && head[1].startsWith("password="))
					passwords.put(head[0], head[1].substring(9));
				setUsersText(usersText() + head[0] + "=" + String.join(",", rest.substring(colon + 1).trim().split("\\s+")) + "\n");
			}
			else if ("system".equals(kind))
			{
				int eq = rest.indexOf('=');
				systemInfo.put(rest.substring(0, eq).trim(), rest.substring(eq + 1).replace("\\n", "\n"));
			}
			else if ("instance".equals(kind))
				instance = rest;
			else
			{
				Map<String, String> values = new LinkedHashMap<String, String>();
				for (String pair : rest.split("\\|"))
				{
					int eq = pair.indexOf('=');
					values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
				String owner = values.containsKey("owner") ? values.get("owner") : "";
				Obj o = create("cr".equals(kind) ? "problem" : kind, owner);
				o.attrs.putAll(values);
			}
		}
	}
}
