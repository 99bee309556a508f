package com.torlavex.cs.config;

/**
 * One sort key of a subreport: the attribute, its sort type and the direction.
 */
public class ReportSortOrder {
	private final String name;
	private final String type;
	private final String direction;

	public ReportSortOrder(String name, String type, String direction) {
		this.name = name;
		this.type = type;
		this.direction = direction;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getDirection() {
		return direction;
	}
}
