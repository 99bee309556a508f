/*
 * Immutable value object describing one saved report result: its file name and directory, display
 * name, file type, and its run date both as preformatted text and as an optional Date. equals and
 * hashCode dereference the five string fields, so those must be non-null; only the Date may be
 * null.
 */
package com.torlavex.cs.report;

import java.util.Date;

public class ResultsMetadata {

	public static final String SCCS_ID = "@(#) %full_filespec: ResultsMetadata.java,5:java:W#1 %";

	private final String displayname;
	private final String resultFileName;
	private final String resultFileType;
	private final String resultDirectory;
	private final String formattedReportRunDate;
	private final Date reportRunDate;

	public ResultsMetadata(String resultsFile, String displayname, String resultsFileType, String resultDirectory, String formattedReportRunDate, Date reportRunDate) {
		this.displayname = displayname;
		this.resultFileName = resultsFile;
		resultFileType = resultsFileType;
		this.resultDirectory = resultDirectory;
		this.formattedReportRunDate = formattedReportRunDate;
		this.reportRunDate = reportRunDate;
	}

	public String getDisplayname() {
		return displayname;
	}
	public Date getReportRunDate() {
		// Returns a clone, so callers cannot change the stored date through the returned object.
		return null == reportRunDate ? null : (Date) reportRunDate.clone();
	}
	public String getFormattedReportRunDate() {
		return formattedReportRunDate;
	}
	public String getResultDirectory() {
		return resultDirectory;
	}
	public String getResultFileName() {
		return resultFileName;
	}
	public String getFileType() {
		return resultFileType;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResultsMetadata)) {
			return false;
		}
		
		ResultsMetadata other = (ResultsMetadata) o;
		boolean equals = displayname.equals(other.displayname) 
		&& resultFileName.equals(other.resultFileName)
		&& resultFileType.equals(other.resultFileType)
		&& resultDirectory.equals(other.resultDirectory)
		&& formattedReportRunDate.equals(other.formattedReportRunDate);
		
		if (!equals) {
			return false;
		}
		else if (getReportRunDate() == null)  {
			// Both sides of == are either null or fresh clones, so this is true only when the
			// other date is null too.
			return getReportRunDate() == other.getReportRunDate();
		}
		else {
			return getReportRunDate().equals( other.getReportRunDate() );
		}
	}
	
	@Override
	public int hashCode() {
		// The Date is left out of the hash. Equal objects also share the five strings, so they
		// still hash alike.
		int result = 31;
		result = 31 * result + displayname.hashCode();
		result = 31 * result + formattedReportRunDate.hashCode();
		result = 31 * result + resultDirectory.hashCode();
		result = 31 * result + resultFileName.hashCode();
		result = 31 * result + resultFileType.hashCode();
		return result;
	}
}
