/*
 * Copies a query's name, query string, prompting XML, template, description and last-run date from
 * a ConfigEntry at construction and exposes them only through getters.
 */
package com.torlavex.cs.config;

import java.util.Date;
import java.util.List;

// Data structure to keep track of a query entry
public class QueryEntry {

	private String name;
	private String queryString;
	private String promptingQueryXml;
	private String template;
	private String description;
	private Date dateLastRun;
	/**
	 * Holds the list object returned by the ConfigEntry, and getDatabases returns that same object
	 * rather than a copy.
	 */
	private final List<String> databases;

	public QueryEntry(ConfigEntry qry) {
		this.name = qry.GetName();
		this.queryString = qry.GetQryString();
		this.promptingQueryXml = qry.GetPromptingQueryXml();
		this.template = qry.GetQryTemplate();
		this.description = qry.GetDescription();
		this.dateLastRun = qry.GetDateLastRun();
		this.databases = qry.getDatabases();
	}
	
	public List<String> getDatabases() {
		return databases;
	}

	public Date getDateLastRun() {
		return dateLastRun;
	}

	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getPromptingQueryXml() {
		return promptingQueryXml;
	}

	public String getQueryString() {
		return this.queryString;
	}

	public String getTemplate() {
		return this.template;
	}

}
