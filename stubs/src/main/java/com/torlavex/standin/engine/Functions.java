// Stands in for the CM engine server: the engine functions the app calls, with their effects on the database.
package com.torlavex.standin.engine;

import com.torlavex.cm.jrfc.types.CV;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers one call of one session. Arguments and replies are in the plain form of the RFC codec
 * (String, Integer, Boolean, byte[], Date, CV, List for arrays, Object[] for composites, Map for
 * tables). Functions of cs_cmds take (user, sec, dbg, ...) or (user, readSec, sec, dbg, ...); the
 * *_dynamic_sec variants add projects and privileges at the end, which the stand-in does not use.
 */
final class Functions
{
	private static final int CHUNK = 4096;

	private final Store db;
	private final File cacheDir;

	Functions(Store db, File cacheDir)
	{
		this.db = db;
		this.cacheDir = cacheDir;
	}

	// argument access

	private static String s(Object[] a, int i)
	{
		return i < a.length && a[i] != null ? a[i].toString() : "";
	}

	private static int n(Object[] a, int i)
	{
		return a[i] instanceof Number ? ((Number) a[i]).intValue() : Integer.parseInt(s(a, i).trim());
	}

	private static boolean b(Object[] a, int i)
	{
		return Boolean.TRUE.equals(a[i]);
	}

	private static int cv(Object o)
	{
		return o instanceof CV ? ((CV) o).getCvid() : ((Number) o).intValue();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object[] a, int i)
	{
		return a[i] == null ? Collections.<Object>emptyList() : (List<Object>) a[i];
	}

	// replies

	/** The JApiCSReturn reply: status, message, output string, file handle, binary flag, bytes. */
	private static Object[] ret(int status, String msg, String out)
	{
		return new Object[] { status, msg, out, 0, Boolean.FALSE, new byte[0] };
	}

	private static Object[] ok(String out)
	{
		return ret(0, "", out);
	}

	private static Object[] fail(String msg)
	{
		return ret(1, msg, "");
	}

	/** The AccentResult reply (value, error flag, message); AccentVoidResult has no value. */
	private static Object[] result(Object value, String error)
	{
		return new Object[] { value, error != null, error == null ? "" : error };
	}

	private static Object[] voidResult(String error)
	{
		return new Object[] { error != null, error == null ? "" : error };
	}

	/** The JApiCSQuery reply: cvids, formatted rows, code, max, number found. */
	private static Object[] query(List<Integer> cvids, List<String> rows, int code, int max, int found)
	{
		return new Object[] { cvids, rows, code, max, found };
	}

	/** Calls the function; null is the reply of a void function. */
	Object call(String module, String fn, Object[] a) throws IOException
	{
		String f = fn.replace("_dynamic_sec", "");
		switch (f)
		{
		// session
		case "Uidf_cp_op":
		case "Uis_register_permanent_conn":
		case "server_exit":
			return null;
		case "CSapi_init_session":
			putAll(db.env, a[1]);
			return ok("");
		case "CSapi_initialize_data_with_env":
			putAll(db.env, a[2]);
			return ok("");
		case "CSapi_ping_session":
			// the features a client checks for: migrate packages are written and read in windows-1252
			return ret(0, "alive; windows-1252 import", "");
		case "CSapi_set_pt_app_info":
			db.env.put("pt_app_info", b(a, 3) + " " + s(a, 4) + " " + s(a, 5));
			return ok("");
		case "CSapi_set_change_user_info":
			db.env.put("change_user", s(a, 3));
			return ok("");
		case "CSapi_clear_change_user_info":
			db.env.remove("change_user");
			return ok("");
		// system and admin
		case "CSapi_get_system_info":
			return ok(systemInfo(s(a, 3), a.length > 4 ? n(a, 4) : -1));
		case "CSapi_set_system_info":
			for (Markup.Block blk : Markup.parse(s(a, 3)))
				for (Map.Entry<String, String> e : blk.values.entrySet())
					if ("users_roles".equals(e.getKey()) || "raw_users".equals(e.getKey()))
						db.setUsersText(e.getValue() == null ? "" : e.getValue());
					else
						db.systemInfo.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
			return ok("");
		case "CSapi_get_a_users_roles":
		{
			List<String> roles = db.users.get(s(a, 0));
			return roles == null ? fail("Unknown user " + s(a, 0)) : ret(0, String.join("|", roles), "");
		}
		case "CSapi_set_crproc":
			db.crproc = s(a, 3);
			return ok("");
		case "CSapi_mail_fix":
			return ok("");
		case "CSapi_process_email_submission":
			return processEmailSubmissions(s(a, 0));
		case "CSapi_get_central_remote_info":
			return new Object[] { db.centralGuid, db.centralServer, db.centralFlag };
		case "CSapi_set_central_remote_info":
			db.centralGuid = s(a, 3);
			db.centralServer = s(a, 4);
			db.centralFlag = b(a, 5);
			return ok("");
		case "CSapi_get_database_guid":
			synchronized (db)
			{
				if (db.guid.length() == 0)
					db.guid = UUID.randomUUID().toString();
			}
			return ret(0, db.guid, "");
		case "CSapi_set_database_guid":
			db.guid = s(a, 2);
			return voidResult(null);
		case "CSApi_get_object_registrar_address":
			return db.registrarAddress == null ? result(null, "The object registrar is not running") : result(db.registrarAddress, null);
		case "CSApi_get_engine_db_path":
			return result(db.path, null);
		case "CSApi_get_int_to_status_table":
			return statusTable();
		case "CSapi_get_next_cr_number":
			return db.peekCrNumber();
		case "CSapi_sleep":
			try
			{
				Thread.sleep(1000L * n(a, 2));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			return voidResult(null);
		case "CSapi_add_admin_notes":
		{
			// (admin, security mode, CR number, note headers, note texts): each note goes to the end of the CR's transition log
			Store.Obj cr = db.byNumber("problem", s(a, 2));
			if (cr == null)
				return "No CR " + s(a, 2);
			List<Object> headers = list(a, 3), texts = list(a, 4);
			StringBuilder log = new StringBuilder(cr.get("transition_log") == null ? "" : cr.get("transition_log"));
			for (int i = 0; i < headers.size(); i++)
				log.append(log.length() == 0 ? "" : "\n").append(headers.get(i)).append('\n').append(texts.get(i));
			db.set(cr, "transition_log", log.toString());
			return "";
		}
		case "CSapi_validate_token":
		{
			String v = db.systemInfo.get(s(a, 3));
			Object[] r = ok("");
			r[4] = v != null && v.equals(s(a, 4));
			return r;
		}
		// queries
		case "CSapi_cvquery":
			return runQuery(null, s(a, 3), null, -1);
		case "CSapi_task_cvquery":
			return runQuery("task", s(a, 3), null, -1);
		case "CSapi_object_cvquery":
			return runQuery("", s(a, 3), null, -1);
		case "CSapi_cr_cvquery":
			return runQuery("problem", s(a, 4), null, -1);
		case "CSapi_cr_cvqueryinfo":
			return runQuery("problem", s(a, 4), s(a, 5), n(a, 6));
		case "CSapi_task_cvqueryinfo":
			return runQuery("task", s(a, 3), s(a, 4), n(a, 5));
		case "CSapi_object_cvqueryinfo":
			return runQuery("", s(a, 3), s(a, 4), n(a, 5));
		case "CSapi_related_cr_cvsinfo":
			return related(cv(a[4]), s(a, 5), s(a, 6));
		case "CSapi_related_task_cvsinfo":
		case "CSapi_related_object_cvsinfo":
			return related(cv(a[3]), s(a, 4), s(a, 5));
		case "CSapi_cr_cv_info_form":
			return infoForm(list(a, 4), s(a, 5));
		case "CSapi_task_cv_info_form":
		case "CSapi_object_cv_info_form":
			return infoForm(list(a, 3), s(a, 4));
		case "CSapi_get_crids":
		{
			List<String> ids = new ArrayList<String>();
			for (Object c : list(a, 2))
			{
				Store.Obj o = db.byCvid(cv(c));
				ids.add(o == null ? "" : o.get("problem_number"));
			}
			return result(ids, null);
		}
		case "CSapi_get_migrate_candidates":
		{
			List<Integer> ids = new ArrayList<Integer>();
			for (Store.Obj o : objects("problem"))
				ids.add(o.cvid);
			return result(ids, null);
		}
		case "CSapi_exists":
			return exists(s(a, 4));
		case "CSapi_nosec_exists":
			return exists(s(a, 3));
		// read
		case "CSapi_get_cr_info":
			return show(s(a, 5));
		case "CSapi_get_cr_trans_info":
		case "CSapi_get_cr_copy_info":
			return show(s(a, 7));
		case "CSapi_get_crproc_info":
			return crprocInfo(s(a, 4));
		case "CSapi_get_task_info":
		case "CSapi_get_object_info":
			return show(s(a, 3));
		case "CSapi_get_cr_attribute_modify_times":
		{
			Store.Obj o = db.byNumber("problem", s(a, 1));
			if (o == null)
				return result(null, "No such CR: " + s(a, 1));
			Map<String, Date> times = new LinkedHashMap<String, Date>();
			for (Object name : list(a, 2))
			{
				Long t = o.modified.get(name);
				times.put((String) name, new Date(1000L * (t != null ? t.longValue() : Long.parseLong(o.get("create_time")))));
			}
			return result(times, null);
		}
		// create, modify, transition, delete
		case "CSapi_create_cr":
			return create("problem", s(a, 0), s(a, 4));
		case "CSapi_create_task":
			return create("task", s(a, 0), s(a, 3));
		case "CSapi_modify_cr_45":
			return modifyCrs(s(a, 0), s(a, 4));
		case "CSapi_modify_task":
		case "CSapi_task_transition":
			return modify(s(a, 3));
		case "CSapi_cr_transition":
			return modify(s(a, 4));
		case "CSapi_cr_delete":
			return delete(db.byNumber("problem", s(a, 4)));
		case "CSapi_task_delete":
			return delete(db.byNumber("task", s(a, 3)));
		// objects
		case "CSapi_create_new_cv":
		{
			if (findCv(a) != null)
				return null;
			Store.Obj o = db.create(s(a, 4), s(a, 0));
			db.set(o, "subsystem", s(a, 3));
			db.set(o, "name", s(a, 5));
			db.set(o, "version", s(a, 6));
			db.set(o, "status", s(a, 7));
			return o.cvid;
		}
		case "CSapi_get_user_cv":
		{
			Store.Obj o = findCv(a);
			return o == null ? null : Integer.valueOf(o.cvid);
		}
		case "CSapi_delete_new_cv":
			return delete(findCv(a));
		case "CSapi_delete_cv":
			return delete(db.byCvid(cv(a[3])));
		case "CSapi_get_cv":
		{
			Store.Obj o = db.byCvid(cv(a[3]));
			if (o == null)
				return fail("No object " + cv(a[3]));
			StringBuilder b = new StringBuilder(Store.objectName(o));
			for (Map.Entry<String, String> e : o.attrs.entrySet())
				b.append('\n').append(e.getKey()).append(": ").append(db.value(o, e.getKey(), dateFormat()));
			return ret(0, b.toString(), Integer.toString(o.cvid));
		}
		case "CSapi_create_cv_attr":
		case "CSapi_modify_cv_attr":
		case "CSapi_delete_cv_attr":
			return cvAttrs(f, a);
		case "CSapi_create_misc_object":
		{
			Store.Obj o = db.create("misc_object", s(a, 0));
			db.set(o, "value", s(a, 3));
			return ok("<csapi_cvid>" + o.cvid + "</csapi_cvid>");
		}
		// relations
		case "CSapi_relate_create":
		case "CSapi_relate_attachment":
			return relate(true, s(a, 4), s(a, 5), s(a, 6));
		case "CSapi_nosec_relate_create":
			return relate(true, s(a, 3), s(a, 4), s(a, 5));
		case "CSapi_relate_delete":
			return relate(false, s(a, 4), s(a, 5), s(a, 6));
		case "CSapi_nosec_relate_delete":
			return relate(false, s(a, 3), s(a, 4), s(a, 5));
		case "CSapi_relate_show":
			return relateShow(s(a, 4), s(a, 5), s(a, 6));
		case "CSapi_nosec_relate_show":
			return relateShow(s(a, 3), s(a, 4), s(a, 5));
		case "CSapi_add_ghost_task_to_cr":
		case "CSapi_remove_ghost_task_from_cr":
			return ghostTask(f.startsWith("CSapi_add"), s(a, 0), s(a, 2), s(a, 3), s(a, 4));
		// attachments
		case "CSapi_create_attachment":
		case "CSapi_update_attachment":
			return attachment(f.equals("CSapi_create_attachment"), s(a, 4));
		case "CSapi_initialize_attachment":
			return initializeAttachment(s(a, 3));
		case "CSapi_finalize_attachment":
			return finalizeAttachment(cv(a[2]));
		case "CSapi_delete_attachment":
		{
			Store.Obj att = db.byCvid(n(a, 4));
			if (att == null)
				return fail("No attachment " + n(a, 4));
			db.unrelate(s(a, 5), n(a, 3), att.cvid);
			return delete(att);
		}
		case "CSapi_get_info_object":
			return infoObject(s(a, 3));
		// files
		case "CSapi_open_temp_file":
		{
			int fd = db.newFileHandle();
			db.openFiles.put(fd, new Store.TempFile(s(a, 4), b(a, 3)));
			Object[] r = ok("");
			r[3] = fd;
			return r;
		}
		case "CSapi_write_file_bin":
		case "CSapi_write_file_ascii":
			return writeFile(n(a, 3), a[4]);
		case "CSapi_read_file_bin":
		case "CSapi_read_file_ascii":
			return readFile(n(a, 3), f.endsWith("_bin"));
		case "CSapi_open_files":
		{
			List<Object[]> open = new ArrayList<Object[]>();
			for (String name : filesUnder(s(a, 2)))
			{
				Store.TempFile t = new Store.TempFile(name, true);
				byte[] content = db.files.get(name);
				t.data.write(content, 0, content.length);
				int fd = db.newFileHandle();
				db.openFiles.put(fd, t);
				open.add(new Object[] { name.substring(name.lastIndexOf('/') + 1), fd });
			}
			return result(open, null);
		}
		case "CSapi_delete_temp_file":
			db.files.keySet().removeAll(filesUnder(s(a, 2)));
			return voidResult(null);
		case "CSapi_path_is_there":
			return result(!filesUnder(s(a, 2)).isEmpty(), null);
		// sync and migration
		case "CSapi_save_snapshots":
			for (Object snap : list(a, 2))
				db.snapshots.put((String) ((Object[]) snap)[2], snapshotMap((Object[]) snap));
			return voidResult(null);
		case "CSapi_load_snapshots":
			return loadSnapshots(list(a, 2), list(a, 3));
		case "CSapi_migrate_export":
			return migrateExport(list(a, 2), s(a, 3), s(a, 4));
		case "CSapi_migrate_import":
			return migrateImport(s(a, 2));
		case "CSapi_fix_all_cr_shadow_relationships":
			return voidResult(null);
		// builds
		case "api_get_release_for_releasename":
		{
			for (Store.Obj o : objects("releasedef"))
				if (o.get("name").equals(s(a, 0)))
					return new Object[] { Boolean.TRUE, new LinkedHashMap<String, Integer>(), o.cvid };
			return new Object[] { Boolean.FALSE, Collections.singletonMap("Release not found: " + s(a, 0), 1), null };
		}
		case "api_get_prep_purposes":
		{
			List<Object[]> purposes = new ArrayList<Object[]>();
			for (Store.Obj o : objects("process_rule"))
				if (o.get("release").equals(Integer.toString(cv(a[0]))))
					purposes.add(new Object[] { o.get("name") });
			return new Object[] { Boolean.TRUE, new LinkedHashMap<String, Integer>(), purposes };
		}
		case "api_get_available_baselines":
		{
			// each as its cvid, then each attribute asked as a record separator, name, group separator, value
			List<String> baselines = new ArrayList<String>();
			for (Store.Obj o : objects("baseline"))
				if (o.get("release").equals(s(a, 0)))
				{
					StringBuilder b = new StringBuilder(Integer.toString(o.cvid));
					for (Object n : list(a, 2))
						b.append('\u001E').append(n).append('\u001D').append(o.get((String) n));
					baselines.add(b.toString());
				}
			return new Object[] { Boolean.TRUE, new LinkedHashMap<String, Integer>(), baselines };
		}
		default:
			throw new IOException("Unknown engine function " + module + ":" + fn);
		}
	}

	/** The object named by (subsystem, cvtype, name, version) in arguments 3 to 6. */
	private Store.Obj findCv(Object[] a)
	{
		for (Store.Obj o : objects(s(a, 4)))
			if (o.get("subsystem").equals(s(a, 3)) && o.get("name").equals(s(a, 5)) && o.get("version").equals(s(a, 6)))
				return o;
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void putAll(Map<String, String> to, Object table)
	{
		if (table != null)
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) table).entrySet())
				to.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
	}

	private List<Store.Obj> objects(String cvtype)
	{
		List<Store.Obj> out = new ArrayList<Store.Obj>();
		synchronized (db)
		{
			for (Store.Obj o : db.objects.values())
				if (cvtype.equals(o.type()))
					out.add(o);
		}
		return out;
	}

	private String dateFormat()
	{
		return db.env.get("CCM_DATETIME_FMT");
	}

	/** Replaces each %name of a format with the object's value of that attribute. */
	private String format(Store.Obj o, String fmt)
	{
		StringBuilder out = new StringBuilder();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("%([A-Za-z_][A-Za-z0-9_]*)").matcher(fmt);
		int at = 0;
		while (m.find())
		{
			out.append(fmt, at, m.start()).append(db.value(o, m.group(1), dateFormat()));
			at = m.end();
		}
		return out.append(fmt.substring(at)).toString();
	}

	/** System information by name; "users" lists the user names (at most max when max is positive). */
	private String systemInfo(String request, int max)
	{
		Markup.Writer w = new Markup.Writer();
		for (Markup.Block blk : Markup.parse(request))
		{
			w.begin('O');
			for (String name : blk.values.keySet())
			{
				String v = db.systemInfo.get(name);
				if ("raw_users".equals(name))
					v = db.usersText();
				else if (v == null && "users".equals(name))
				{
					List<String> names = new ArrayList<String>(db.users.keySet());
					v = String.join("\n", max > 0 && names.size() > max ? names.subList(0, max) : names);
				}
				w.data(name, v, false);
			}
			w.end('O');
		}
		return w.toString();
	}

	private Object statusTable()
	{
		Map<Integer, String> table = new LinkedHashMap<Integer, String>();
		for (Store.Obj o : objects("problem"))
			if (o.get("crstatus").length() > 0 && !table.containsValue(o.get("crstatus")))
				table.put(table.size() + 1, o.get("crstatus"));
		return table;
	}

	private Object[] runQuery(String cvtype, String where, String fmt, int max)
	{
		List<Store.Obj> found;
		try
		{
			found = Query.run(db, where);
		}
		catch (Query.SyntaxException e)
		{
			return query(new ArrayList<Integer>(), new ArrayList<String>(), 11, max, 0);
		}
		List<Integer> cvids = new ArrayList<Integer>();
		List<String> rows = new ArrayList<String>();
		for (Store.Obj o : found)
			if (cvtype == null || (cvtype.length() == 0 ? !o.type().matches("problem|task") : cvtype.equals(o.type())))
			{
				cvids.add(o.cvid);
				if (fmt != null)
					rows.add(format(o, fmt));
			}
		if (max > 0 && cvids.size() > max)
			return query(new ArrayList<Integer>(), new ArrayList<String>(), 10, max, cvids.size());
		return query(cvids, rows, 0, max, cvids.size());
	}

	/** Objects related to one: "R" or "is_R_of" gives those it relates to under R, "has_R" those relating to it. */
	private List<Store.Obj> relatedObjects(int cvid, String rel)
	{
		if (rel.startsWith("has_"))
			return db.relatedFrom(cvid, rel.substring(4));
		if (rel.startsWith("is_") && rel.endsWith("_of"))
			rel = rel.substring(3, rel.length() - 3);
		return db.relatedTo(cvid, rel);
	}

	private Object[] related(int cvid, String rel, String fmt)
	{
		List<Integer> cvids = new ArrayList<Integer>();
		List<String> rows = new ArrayList<String>();
		for (Store.Obj o : relatedObjects(cvid, rel))
		{
			cvids.add(o.cvid);
			rows.add(format(o, fmt));
		}
		return query(cvids, rows, 0, -1, cvids.size());
	}

	private List<String> infoForm(List<Object> cvs, String fmt)
	{
		List<String> rows = new ArrayList<String>();
		for (Object c : cvs)
		{
			Store.Obj o = db.byCvid(cv(c));
			rows.add(o == null ? "" : format(o, fmt));
		}
		return rows;
	}

	private Object[] exists(String spec)
	{
		try
		{
			return ret(Query.run(db, spec).isEmpty() ? 1 : 3, "", "");
		}
		catch (Query.SyntaxException e)
		{
			return fail(e.getMessage());
		}
	}

	/** The objects a request block names by problem_number, task_number, cvid or COMPVER_ARR. */
	private List<Store.Obj> targets(Markup.Block blk)
	{
		List<Store.Obj> out = new ArrayList<Store.Obj>();
		if (blk.values.get("COMPVER_ARR") != null)
			for (String id : blk.get("COMPVER_ARR").split("\\|"))
				add(out, blk.kind == 'P' ? byCvidOrNumber("problem", id) : blk.kind == 'T' ? db.byNumber("task", id) : db.byName(id));
		else if (blk.values.get("problem_number") != null && (blk.kind == 'P' || blk.kind == 'O'))
			add(out, db.byNumber("problem", blk.get("problem_number")));
		else if (blk.values.get("task_number") != null && blk.kind == 'T')
			add(out, db.byNumber("task", blk.get("task_number")));
		else if (blk.get("cvid").length() > 0)
			add(out, db.byName(blk.get("cvid")));
		return out;
	}

	/** A CR named in COMPVER_ARR: by its cvid, as the bulk pages send their CVID_LIST, else by its number. */
	private Store.Obj byCvidOrNumber(String cvtype, String id)
	{
		Store.Obj o = db.byName(id);
		return o != null && cvtype.equals(o.type()) ? o : db.byNumber(cvtype, id);
	}

	private static void add(List<Store.Obj> out, Store.Obj o)
	{
		if (o != null)
			out.add(o);
	}

	/** Names the engine keeps itself, and request-only names, which a request does not set. */
	private static boolean settable(String name)
	{
		return !name.startsWith("_") && !Arrays.asList("COMPVER_ARR", "cvid", "problem_number", "task_number",
			"create_time", "modify_time", "cvtype", "instance", "version").contains(name);
	}

	private Object[] show(String request)
	{
		Markup.Writer w = new Markup.Writer();
		int shown = 0;
		for (Markup.Block blk : Markup.parse(request))
			for (Store.Obj o : targets(blk))
			{
				w.begin(blk.kind);
				boolean named = false;
				for (String name : blk.values.keySet())
					if (!name.equals("COMPVER_ARR"))
					{
						w.data(name, db.value(o, name, dateFormat()), false);
						named |= settable(name);
					}
				if (!named)
					for (String name : o.attrs.keySet())
						if (!blk.values.containsKey(name))
							w.data(name, db.value(o, name, dateFormat()), false);
				w.end(blk.kind);
				shown++;
			}
		return shown == 0 ? fail("No such object") : ok(w.toString());
	}

	/** The values asked for of the CR named by problem_number, or of the objects of COMPVER_ARR or cvid, as O blocks. */
	private Object[] crprocInfo(String request)
	{
		Markup.Writer w = new Markup.Writer();
		for (Markup.Block blk : Markup.parse(request))
		{
			List<Store.Obj> found = targets(blk);
			if (found.isEmpty() && blk.values.get("problem_number") != null)
				add(found, db.byNumber("problem", blk.get("problem_number")));
			if (found.isEmpty() && blk.values.containsKey("VALID_CREATES_USER"))
			{
				// no CR: the submit transitions of the process (those leaving START_HERE)
				w.begin('O');
				w.data("VALID_CREATES_USER", validTransitions("START_HERE"), false);
				w.end('O');
			}
			for (Store.Obj o : found)
			{
				w.begin('O');
				for (String name : blk.values.keySet())
					if ("VALID_TRANSITIONS".equals(name))
						w.data(name, validTransitions(db.value(o, "crstatus", dateFormat())), false);
					else if (!name.startsWith("_") && !"COMPVER_ARR".equals(name))
						w.data(name, blk.values.get(name) != null ? blk.get(name) : db.value(o, name, dateFormat()), false);
				w.end('O');
			}
		}
		return ok(w.toString());
	}

	/** The transitions of the installed CR process that leave the given state, joined with '|'. */
	private String validTransitions(String state)
	{
		StringBuilder names = new StringBuilder();
		Matcher m = Pattern.compile("<TRANSITION>\\s*<NAME>([^<]*)</NAME>.*?<FROM_STATE>([^<]*)</FROM_STATE>", Pattern.DOTALL).matcher(db.crproc);
		while (m.find())
			if (m.group(2).equals(state))
				names.append(names.length() > 0 ? "|" : "").append(m.group(1));
		return names.toString();
	}

	private Object[] create(String cvtype, String user, String request)
	{
		List<Markup.Block> blocks = Markup.parse(request);
		if (blocks.isEmpty())
			return fail("Nothing to create");
		Store.Obj o = db.create(cvtype, user);
		for (Map.Entry<String, String> e : blocks.get(0).values.entrySet())
			if (settable(e.getKey()) && e.getValue() != null)
				db.set(o, e.getKey(), e.getValue());
		// a new task's cluster id comes as the message
		return ret(0, "task".equals(cvtype) ? db.value(o, "cluster_id", null) : "", o.get("problem".equals(cvtype) ? "problem_number" : "task_number"));
	}

	/**
	 * Makes a CR of each submission in the mail file that the system information "mail_file" names, in the
	 * form the app files them (headers, a blank line, then "!attribute:value" lines, or "!attribute:" and a
	 * "!text" ... "!end_text" block), submitted by the given user; the file is emptied once read.
	 */
	private Object[] processEmailSubmissions(String user) throws IOException
	{
		String name = db.systemInfo.get("mail_file");
		File file = name == null || name.isEmpty() ? null : new File(name);
		if (file == null || !file.isFile())
			return ok("");
		List<String> made = new ArrayList<String>();
		Store.Obj cr = null;
		String textAttr = null;
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath()))
		{
			if (textAttr != null)
			{
				if (line.equals("!end_text"))
				{
					db.set(cr, textAttr, text.toString());
					textAttr = null;
				}
				else
					text.append(text.length() > 0 ? "\n" : "").append(line);
			}
			else if (line.startsWith("From:"))
				cr = null;
			else if (line.startsWith("!") && line.indexOf(':') > 1)
			{
				if (cr == null)
				{
					cr = db.create("problem", user);
					made.add(cr.get("problem_number"));
				}
				String attr = line.substring(1, line.indexOf(':'));
				String value = line.substring(line.indexOf(':') + 1);
				if (value.trim().equals("!text"))
				{
					textAttr = attr;
					text.setLength(0);
				}
				else if (settable(attr))
					db.set(cr, attr, value);
			}
		}
		Files.write(file.toPath(), new byte[0]);
		return ret(0, made.isEmpty() ? "" : "Submitted CRs " + String.join(", ", made), "");
	}

	private Object[] modify(String request)
	{
		int done = 0;
		for (Markup.Block blk : Markup.parse(request))
			for (Store.Obj o : targets(blk))
			{
				for (Map.Entry<String, String> e : blk.values.entrySet())
					if (settable(e.getKey()) && e.getValue() != null)
						db.set(o, e.getKey(), e.getValue());
				done++;
			}
		return done == 0 ? fail("No such object") : ok("");
	}

	private Object[] modifyCrs(String user, String request)
	{
		List<Object[]> summaries = new ArrayList<Object[]>();
		boolean failed = false;
		for (Markup.Block blk : Markup.parse(request))
		{
			// a bulk modify with triggers sends each CR alone, by its cvid beside the whole COMPVER_ARR
			List<String> ids = blk.values.get("COMPVER_ARR") == null ? Collections.singletonList(blk.get("problem_number"))
				: blk.get("cvid").length() > 0 ? Collections.singletonList(blk.get("cvid"))
				: Arrays.asList(blk.get("COMPVER_ARR").split("\\|"));
			for (String id : ids)
			{
				Store.Obj o = byCvidOrNumber("problem", id);
				List<String> failedNames = new ArrayList<String>();
				if (o != null)
				{
					for (Map.Entry<String, String> e : blk.values.entrySet())
						if (settable(e.getKey()) && e.getValue() != null)
							db.set(o, e.getKey(), e.getValue());
					o.attrs.put("modify_user", user);
				}
				else
					failedNames.addAll(blk.values.keySet());
				failed |= o == null;
				summaries.add(new Object[] { o == null ? id.trim() : o.get("problem_number"), o == null ? 4 : 0, failedNames });
			}
		}
		return new Object[] { failed, failed ? "Some change requests were not found" : "", summaries };
	}

	private Object[] delete(Store.Obj o)
	{
		if (o == null)
			return fail("No such object");
		db.delete(o);
		return ok("");
	}

	private Object[] cvAttrs(String f, Object[] a)
	{
		List<Object> names = list(a, 4);
		for (Object c : list(a, 3))
		{
			Store.Obj o = db.byCvid(cv(c));
			if (o == null)
				return fail("No object " + cv(c));
			for (int i = 0; i < names.size(); i++)
			{
				String name = (String) names.get(i);
				if (f.contains("delete"))
					o.attrs.remove(name);
				else
					db.set(o, name, (String) list(a, f.contains("create") ? 6 : 5).get(i));
			}
		}
		return ok("");
	}

	/** Resolves cr('N'), task('N'), cvid='N', problem_number='N', task_number='N' or a name to an object. */
	private Store.Obj spec(String spec)
	{
		try
		{
			List<Store.Obj> found = Query.run(db, spec);
			return found.size() == 1 ? found.get(0) : null;
		}
		catch (Query.SyntaxException e)
		{
			return db.byName(spec);
		}
	}

	private Object[] relate(boolean create, String rel, String from, String to)
	{
		Store.Obj a = spec(from), b = spec(to);
		if (a == null || b == null)
			return fail("No object " + (a == null ? from : to));
		boolean changed = create ? db.relate(rel, a.cvid, b.cvid) : db.unrelate(rel, a.cvid, b.cvid);
		return changed ? ok("") : ret(create ? 2 : 1, "Relation " + rel + (create ? " already exists" : " does not exist"), "");
	}

	/**
	 * The objects the one a spec names relates to under the relation (any if empty), or, for has_ and
	 * the name, the objects that relate to it, of the block kind the request asks for.
	 */
	private Object[] relateShow(String rel, String from, String request)
	{
		Store.Obj o = spec(from);
		if (o == null)
			return fail("No object " + from);
		List<Markup.Block> blocks = Markup.parse(request);
		Markup.Block want = blocks.isEmpty() ? new Markup.Block('O') : blocks.get(0);
		List<Store.Obj> found = new ArrayList<Store.Obj>();
		for (Store.Obj r : rel.startsWith("has_") ? db.relatedFrom(o.cvid, rel.substring(4)) : db.relatedTo(o.cvid, rel))
			add(found, r);
		Markup.Writer w = new Markup.Writer();
		// a ghost CR (the snapshot of a central CR) relates to the tasks its snapshot lists
		if ("has_associated_task".equals(rel) && want.kind == 'P')
			for (Map<String, String> ghost : db.snapshots.values())
				if (Store.associatedTasks(ghost).contains(o.get("task_number")))
				{
					w.begin('P');
					for (String name : want.values.keySet())
						w.data(name, ghost.containsKey(name) ? ghost.get(name) : ghost.get("attr:" + name), false);
					w.end('P');
				}
		for (Store.Obj r : found)
		{
			char kind = "problem".equals(r.type()) ? 'P' : "task".equals(r.type()) ? 'T' : 'O';
			if (kind != want.kind)
				continue;
			w.begin(kind);
			for (String name : want.values.isEmpty() ? r.attrs.keySet() : want.values.keySet())
				w.data(name, db.value(r, name, dateFormat()), false);
			w.end(kind);
		}
		return ok(w.toString());
	}

	/**
	 * Relates the CR (or no longer) to the ghost task that stands here for the task of another database
	 * of the cluster, made when it is first related.
	 */
	private Object[] ghostTask(boolean add, String user, String taskId, String clusterId, String crid)
	{
		Store.Obj cr = db.byNumber("problem", crid), task = db.byNumber("task", taskId);
		if (cr == null)
			return voidResult("No CR " + crid);
		if (task == null && add)
		{
			task = db.create("task", user);
			db.set(task, "task_number", taskId);
			db.set(task, "name", "task" + taskId);
			db.set(task, "cluster_id", clusterId);
		}
		if (task == null || !(add ? db.relate("associated_task", cr.cvid, task.cvid) : db.unrelate("associated_task", cr.cvid, task.cvid)))
			return voidResult("Task " + taskId + (add ? " is already" : " is not") + " related to CR " + crid);
		return voidResult(null);
	}

	private Object[] attachment(boolean create, String request)
	{
		List<Markup.Block> blocks = Markup.parse(request);
		if (blocks.isEmpty())
			return fail("No attachment data");
		Markup.Block blk = blocks.get(0);
		byte[] content = db.files.get(blk.get("source"));
		if (content == null)
			return fail("No temp file " + blk.get("source"));
		Store.Obj o;
		if (create)
		{
			Store.Obj cr = db.byNumber("problem", blk.get("problem_number"));
			if (cr == null)
				return fail("No CR " + blk.get("problem_number"));
			// the caller relates it to the CR afterwards (CSapi_relate_attachment)
			o = db.create("attachment", db.env.containsKey("change_user") ? db.env.get("change_user") : "");
		}
		else if ((o = db.byName(blk.get("cvid"))) == null)
			return fail("No attachment " + blk.get("cvid"));
		for (Map.Entry<String, String> e : blk.values.entrySet())
			if (settable(e.getKey()) && e.getValue() != null && !e.getKey().matches("source|relation_name|problem_number"))
				db.set(o, e.getKey(), e.getValue());
		db.files.put("cvid:" + o.cvid, content);
		db.files.remove(blk.get("source"));
		return ok(new Markup.Writer().begin('O').data("cvid", Integer.toString(o.cvid), false).end('O').toString());
	}

	private Object[] initializeAttachment(String request)
	{
		List<Markup.Block> blocks = Markup.parse(request);
		Markup.Block blk = blocks.isEmpty() ? new Markup.Block('O') : blocks.get(0);
		Store.Obj cr = db.byNumber("problem", blk.get("problem_number"));
		if (cr == null)
			return fail("No CR " + blk.get("problem_number"));
		Store.Obj o = db.create("attachment", "");
		for (Map.Entry<String, String> e : blk.values.entrySet())
			if (settable(e.getKey()) && e.getValue() != null && !e.getKey().matches("source|relation_name|problem_number"))
				db.set(o, e.getKey(), e.getValue());
		cacheDir.mkdirs();
		String path = new File(cacheDir, Integer.toString(o.cvid)).getAbsolutePath();
		return ret(0, "{\"cvid\":\"" + o.cvid + "\",\"cache_path\":\"" + path.replace("\\", "\\\\") + "\"}", "");
	}

	private Object[] finalizeAttachment(int cvid)
	{
		File f = new File(cacheDir, Integer.toString(cvid));
		if (db.byCvid(cvid) == null || !f.isFile())
			return fail("No attachment content for " + cvid);
		try
		{
			db.files.put("cvid:" + cvid, Files.readAllBytes(f.toPath()));
		}
		catch (IOException e)
		{
			return fail(e.getMessage());
		}
		f.delete();
		return ok("");
	}

	private Object[] infoObject(String request)
	{
		List<Markup.Block> blocks = Markup.parse(request);
		Store.Obj o = blocks.isEmpty() ? null : db.byName(blocks.get(0).get("cvid"));
		if (o == null)
			return fail("No such object");
		Markup.Writer w = new Markup.Writer().begin('O');
		for (String name : blocks.get(0).values.keySet())
			w.data(name, "cachePath".equals(name) ? "" : "source".equals(name) ? blocks.get(0).get(name) : db.value(o, name, dateFormat()), false);
		Object[] r = ok(w.end('O').toString());
		if (blocks.get(0).values.containsKey("source"))
		{
			int fd = db.newFileHandle();
			Store.TempFile t = new Store.TempFile(blocks.get(0).get("source"), true);
			byte[] content = db.files.get("cvid:" + o.cvid);
			if (content != null)
				t.data.write(content, 0, content.length);
			db.openFiles.put(fd, t);
			r[3] = fd;
		}
		return r;
	}

	private Object[] writeFile(int fd, Object chunk)
	{
		Store.TempFile t = db.openFiles.get(fd);
		if (t == null)
			return fail("No open file " + fd);
		byte[] bytes = chunk instanceof byte[] ? (byte[]) chunk : String.valueOf(chunk).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		if (bytes.length == 0)
		{
			db.openFiles.remove(fd);
			db.files.put(t.name, t.data.toByteArray());
		}
		else
			t.data.write(bytes, 0, bytes.length);
		return ok("");
	}

	private Object[] readFile(int fd, boolean binary)
	{
		Store.TempFile t = db.openFiles.get(fd);
		if (t == null)
			return ret(1, "End of file", "");
		byte[] all = t.data.toByteArray();
		if (t.readPos >= all.length)
		{
			db.openFiles.remove(fd);
			return ret(1, "End of file", "");
		}
		byte[] part = Arrays.copyOfRange(all, t.readPos, Math.min(all.length, t.readPos + CHUNK));
		t.readPos += part.length;
		Object[] r = ok(binary ? "" : new String(part, java.nio.charset.StandardCharsets.UTF_8));
		r[4] = binary;
		r[5] = binary ? part : new byte[0];
		return r;
	}

	private static Map<String, String> snapshotMap(Object[] snap)
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		String[] names = { "is_deleted", "created_in", "problem_number", "central_cvid", "modifiable_in", "cluster_id",
			"owner", "modify_time", "crstatus", "release" };
		for (int i = 0; i < names.length; i++)
			if (snap[i] != null)
				m.put(names[i], snap[i] instanceof Date ? Long.toString(((Date) snap[i]).getTime()) : String.valueOf(snap[i]));
		if (snap[10] != null)
			for (Object triple : (List<?>) snap[10])
			{
				// name, attribute type, value
				m.put("attr:" + ((List<?>) triple).get(0), String.valueOf(((List<?>) triple).get(2)));
				m.put("attype:" + ((List<?>) triple).get(0), String.valueOf(((List<?>) triple).get(1)));
			}
		if (snap[11] != null)
			for (Object t : (List<?>) snap[11])
				m.put("associated_tasks", (m.containsKey("associated_tasks") ? m.get("associated_tasks") + "|" : "") + t);
		return m;
	}

	/** A snapshot per CR id: the one saved for it, else one taken of the CR now (deleted if it is gone). */
	private Object[] loadSnapshots(List<Object> crids, List<Object> names)
	{
		List<Object[]> out = new ArrayList<Object[]>();
		for (Object id : crids)
		{
			Map<String, String> m = db.snapshots.get(String.valueOf(id));
			if (m == null)
			{
				Store.Obj o = db.byNumber("problem", String.valueOf(id));
				m = new LinkedHashMap<String, String>();
				m.put("is_deleted", Boolean.toString(o == null));
				m.put("problem_number", String.valueOf(id));
				if (o != null)
				{
					m.put("created_in", db.instance);
					m.put("central_cvid", Integer.toString(o.cvid));
					for (String k : new String[] { "modifiable_in", "cluster_id", "owner", "crstatus", "release" })
						m.put(k, o.get(k));
					m.put("modify_time", Long.toString(1000L * Long.parseLong(o.get("modify_time"))));
					for (Object name : names)
						m.put("attr:" + name, db.value(o, (String) name, dateFormat()));
					List<String> tasks = new ArrayList<String>();
					for (Store.Obj t : db.relatedTo(o.cvid, "associated_task"))
						tasks.add(t.get("task_number"));
					m.put("associated_tasks", String.join("|", tasks));
				}
			}
			List<List<String>> attrs = new ArrayList<List<String>>();
			for (Map.Entry<String, String> e : m.entrySet())
				if (e.getKey().startsWith("attr:"))
				{
					// the stand-in keeps every value as a string
					String type = m.get("attype:" + e.getKey().substring(5));
					attrs.add(Arrays.asList(e.getKey().substring(5), type == null ? "string" : type, e.getValue()));
				}
			// a CR that is gone has empty values
			for (String k : new String[] { "created_in", "modifiable_in", "cluster_id", "owner", "crstatus", "release" })
				if (m.get(k) == null)
					m.put(k, "");
			out.add(new Object[] { Boolean.valueOf(m.get("is_deleted")), m.get("created_in"), m.get("problem_number"),
				m.containsKey("central_cvid") ? Integer.valueOf(m.get("central_cvid")) : 0, m.get("modifiable_in"),
				m.get("cluster_id"), m.get("owner"), new Date(m.containsKey("modify_time") ? Long.parseLong(m.get("modify_time")) : 0),
				m.get("crstatus"), m.get("release"), attrs,
				Store.associatedTasks(m) });
		}
		return new Object[] { Boolean.FALSE, "", out };
	}

	/** The stored temp files at a path or in the directory of that path. */
	private List<String> filesUnder(String path)
	{
		List<String> out = new ArrayList<String>();
		for (String name : db.files.keySet())
			if (name.equals(path) || name.startsWith(path + "/"))
				out.add(name);
		return out;
	}

	/** Writes the CRs as problem blocks into a temp directory; its path is the result. */
	private Object[] migrateExport(List<Object> cvs, String packageName, String centralDbid)
	{
		Markup.Writer w = new Markup.Writer();
		for (Object c : cvs)
		{
			Store.Obj o = db.byCvid(cv(c));
			if (o == null)
				return result(null, "No CR with cvid " + cv(c));
			w.begin('P');
			for (Map.Entry<String, String> e : o.attrs.entrySet())
				w.data(e.getKey(), e.getValue(), false);
			w.end('P');
		}
		String dir = "export_" + packageName.replaceAll("[^A-Za-z0-9]", "_") + "_" + db.newFileHandle();
		db.files.put(dir + "/problems.txt", w.toString().getBytes(java.nio.charset.Charset.forName("windows-1252")));
		db.files.put(dir + "/central_dbid.txt", centralDbid.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return result(dir, null);
	}

	private Object[] migrateImport(String path)
	{
		byte[] data = db.files.get(path.endsWith("problems.txt") ? path : path + "/problems.txt");
		if (data == null)
			return voidResult("No export package at " + path);
		for (Markup.Block blk : Markup.parse(new String(data, java.nio.charset.Charset.forName("windows-1252"))))
		{
			Store.Obj o = db.create("problem", blk.get("owner"));
			for (Map.Entry<String, String> e : blk.values.entrySet())
				if (settable(e.getKey()) && e.getValue() != null)
					db.set(o, e.getKey(), e.getValue());
		}
		return voidResult(null);
	}
}
