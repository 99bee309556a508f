/*
 * Builds an HTML warning that lists offline databases from the Velocity template
 * offline_databases.vm, and only on a central server. Database paths become labels sorted without
 * regard to case, then split into a visible head and a hidden tail; with truncation the head holds
 * at most five. renderWslet first decides from the query whether the warning applies at all.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

@Version("@(#) %full_filespec: OfflineWarning.java,3:java:W#1 %")
public class OfflineWarning
{
	/**
	 * Renders the warning about offline databases, unless the query is given
	 * and is not an HTML task report.
	 */
	static String renderWslet(List<String> offlineDatabases, QueryData queryData, Map<String,String> parameters)
	{
		// Null query data always renders. The mere presence of TRUNCATE, whatever its value, turns
		// truncation on.
		if (queryData == null || isHtmlTaskReport(queryData))
			return render(offlineDatabases, parameters.get("TRUNCATE") != null);
		else
			return "";
	}

	public static String render(List<String> offlineDatabases, boolean truncate)
	{
		if (!ServiceLocator.getServerTypeService().isCentralServer())
		{
			return "";
		}
		try
		{
			List<String> labels = dbPathsToLabels(offlineDatabases);
			int headCount = truncate ? Math.min(labels.size(), 5) : labels.size();
			// Example: 8 labels with truncate give a head of labels 0 to 4 and a tail of labels 5
			// to 7; without truncate the tail is empty.
			List<String> visibleDatabases = labels.subList(0, headCount);
			List<String> hiddenDatabases = labels.subList(headCount, labels.size());

			VelocityContext context = new VelocityContext();
			context.put("tool", new VelocityTool());
			// "offline" receives the raw paths, while head and tail hold the sorted labels.
			context.put("offline", offlineDatabases);
			context.put("head", visibleDatabases);
			context.put("tail", hiddenDatabases);
			return VelocityUtils.mergeAsString(context, "offline_databases.vm");
		}
		catch(Exception e)
		{
			// Any failure outside the per-path catch, such as template merging, yields an empty
			// string and a warning log entry.
			PTReport.log.warn("Could not list unavailable databases.", e);
			return "";
		}
	}

	private static List<String> dbPathsToLabels(List<String> dbpaths)
	{
		List<String> labels = Generic.arrayList(dbpaths.size());
		DatabaseInfoProvider databaseInfoProvider = ServiceLocator.databaseInfoProvider();
		for (String dbpath : dbpaths)
		{
			try
			{
				labels.add(databaseInfoProvider.getDatabase(dbpath).getLabel());
			}
			catch (Exception e)
			{
				// A path whose database lookup fails is listed by its path instead of a label.
				labels.add(dbpath);
			}
		}
		Collections.sort(labels, String.CASE_INSENSITIVE_ORDER);
		return labels;
	}

	private static boolean isHtmlTaskReport(QueryData queryData)
	{
		// Checks run in order: the format must be HTML, then the query object type is tested, then
		// the relation types of the config entry found by report name or, failing that, by query
		// name.
		if (!"HTML".equals(queryData.getReportFormat()))
			return false;
		int type = queryData.getQueryObjectType();
		if (type == 18)
			return true;
		ConfigFile configFile = queryData.getConfigFile();
		ConfigEntry configEntry = configFile.GetRelReportEntry(queryData.getReportName());
		if (configEntry == null)
		{
			configEntry = configFile.GetRelReportEntry(queryData.getQueryName());
			if (configEntry == null)
				return false;
		}
		List listRelProps = configEntry.GetReportData();
		if (listRelProps == null)
			return false;
		for (Iterator it = listRelProps.iterator(); it.hasNext();)
		{
			RelationProperties relationProperties = (RelationProperties) it.next();
			if (relationProperties.GetRelationType() == 18)
				return true;
		}
		return false;
	}
}
