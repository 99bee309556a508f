package com.torlavex.cs.config;

import com.torlavex.cs.report.ReportUtils;
import com.torlavex.cs.util.DbUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Merges the saved queries and reports of one user configuration into another, as when the
 * per-database user configurations are moved into the central database's one. A query or report
 * whose name is already taken in the target gets a new unique name; the renames are kept so
 * that folder lists can follow them.
 */
public class UserConfigFileMerger {
	private final ConfigFile source;
	private final ConfigFile target;
	private final Map<String, String> queryNameChanges = new HashMap<String, String>();
	private final Map<String, String> reportNameChanges = new HashMap<String, String>();

	/**
	 * @param source the configuration whose entries are added
	 * @param target the configuration they are added to
	 */
	public UserConfigFileMerger(ConfigFile source, ConfigFile target) {
		this.source = source;
		this.target = target;
	}

	/**
	 * Adds the source's queries and reports (with their subreports) to the target.
	 *
	 * @return the target
	 */
	public ConfigFile performMerger() {
		Enumeration<?> queries = source.EnumQuery();
		while (queries.hasMoreElements()) {
			String name = (String) queries.nextElement();
			ConfigEntry query = source.GetQueryEntry(name);
			String newName = ReportUtils.generateUniqueQueryName(name, target);
			target.NewQuery(newName, query.GetQryString(), query.GetQryTemplate(), query.GetDescription(),
					query.GetDateLastRunAsStr(), query.GetPromptingQueryXml(), query.getDatabases());
			if (!newName.equals(name)) {
				queryNameChanges.put(name, newName);
			}
		}
		Enumeration<?> reports = source.EnumRelReport();
		while (reports.hasMoreElements()) {
			String name = (String) reports.nextElement();
			ConfigEntry report = source.GetRelReportEntry(name);
			String queryName = report.GetQuery();
			if (queryNameChanges.containsKey(queryName)) {
				queryName = queryNameChanges.get(queryName);
			}
			Vector<?> subreports = copySubreports(report);
			String newName = ReportUtils.generateUniqueReportName(name, target);
			target.NewRelReport(newName, queryName, report.GetDescription(), subreports, report.getIncremental(),
					Integer.parseInt(report.getIncrementSize()), report);
			if (!newName.equals(name)) {
				reportNameChanges.put(name, newName);
			}
		}
		return target;
	}

	/**
	 * Copies the report's subreports into the target, each under a name not used there yet.
	 *
	 * @return the report's relation list, naming the copies
	 */
	private Vector<?> copySubreports(ConfigEntry report) {
		Vector<?> reportData = report.CopyReportData();
		Vector<Object> nullQueryData = new Vector<Object>();
		for (int i = 0; i < 4; i++) {
			nullQueryData.add(null);
		}
		for (int i = 0; i < reportData.size(); i++) {
			RelationProperties relProps = (RelationProperties) reportData.get(i);
			int relType = relProps.GetRelationType();
			String relName = relProps.GetRelationDef();
			ConfigEntry subreport = source.GetSubreportEntry(relName, relType);
			if (subreport == null) {
				continue;
			}
			String relName2 = relName;
			while (target.GetSubreportEntry(relName2, relType) != null) {
				relName2 = DbUtils.GetRandomFileName(relName2);
			}
			relProps.SetRelationDef(relName2);
			target.NewSubreport(relType, relName2, nullQueryData, subreport);
		}
		return reportData;
	}

	/**
	 * Old query name to new, for the queries renamed by the merge.
	 */
	public Map<String, String> getQueryNameChanges() {
		return queryNameChanges;
	}

	/**
	 * Old report name to new, for the reports renamed by the merge.
	 */
	public Map<String, String> getReportNameChanges() {
		return reportNameChanges;
	}
}
