/*
 * Keeps each user's list of saved report results in a user profile property, read and written
 * through UserPreferenceMgr. Each record is five or six URL-encoded fields joined by '|' and
 * wrapped in SAVED_REPORT tags. readAllMetadata parses this text into ResultsMetadata and drops
 * records whose file is gone; the write paths rebuild the whole property from a map keyed by
 * result file name. forUser hands out one shared accessor per user name, and the public write
 * methods synchronize on it, so read-modify-write cycles for one user don't interleave.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * This class controls the storage and manipulation of the data about a user's
 * saved results. It relies heavily on the system Config file's
 * USER_SAVED_REPORTS setting.
 */
public class ResultsMetadataAccessor {

	static final Logger log = Logger.getLogger(ResultsMetadataAccessor.class);

	public static final String SCCS_ID = "@(#) %full_filespec: ResultsMetadataAccessor.java,18:java:W#1 %";

	// Encoding of the values stored in the saved report profile setting.
	private static final String INNER_ENCODING = "UTF-8";

	/**
	 * Every stored record starts and ends with these markers; URL-encoded fields cannot contain
	 * angle brackets or '|', so neither the tag search nor the tokenizing is misled by values.
	 */
	private static final String user_B_SAVED_REPORT = "<SAVED_REPORT>";
	private static final String user_E_SAVED_REPORT = "</SAVED_REPORT>";

	private final String username;
	/**
	 * Reached only through the synchronized forUser, which creates an accessor on a user's first
	 * request and returns that same instance afterwards, so instance locks cover all updates for
	 * that user.
	 */
	private static Map usernamesToAccessors = new HashMap(50);
	public static synchronized ResultsMetadataAccessor forUser(String username) {
		ResultsMetadataAccessor ret = (ResultsMetadataAccessor) usernamesToAccessors.get(username);
		if (null != ret) {
			return ret;
		}
		
		ret = new ResultsMetadataAccessor(username);
		usernamesToAccessors.put(username, ret);
		return ret;
	}
	
	private ResultsMetadataAccessor(String username) {
		this.username = username;
	}

	/**
	 * Returns null and records a general error on ptErr when the profile entry is missing, the
	 * lookup fails, ptErr already holds a fatal error, or any exception is thrown.
	 */
	private String readResultsFromLdap(String cap_sessid, PTError ptErr) {
		try {
			final String profileName = "USER_SAVED_REPORTS";

			// If USE DB is true for this profile name then we will
			// store a value at USER_SAVED_REPORTS_<dbpath>,
			// else we will store the value at USER_SAVED_REPORTS

			ConfigEntry profileEntry = PTUtility.getSystemData().GetUserProfileEntry(profileName);
			if (profileEntry == null) {
				ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
				return null;
			}

			String propName;
			if (profileEntry.GetUseDB()) {
				propName = profileName + "_" + new CcmApi().GetActiveUserInfo(cap_sessid).getDatabase();
			}
			else {
				propName = profileName;
			}

			Hashtable reportProps = new Hashtable();
			// The key names the property to fetch, and the value is read back from this same table
			// after the call.
			reportProps.put(propName, "");

			if (!UserPreferenceMgr.getUserLdapInfoCached(username, cap_sessid, reportProps)) {
				ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
				return null;
			}

			// A fatal error already present on ptErr also counts as failure here.
			if (ptErr.isFatalError()) {
				ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0071"));
				return null;
			}

			return (String) reportProps.get(propName);
		} catch (Exception e) {
			log.error(e);
			ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0072", e.getMessage()));
			return null;
		}
	}

	/**
	 * Parses each SAVED_REPORT record in order: five fields are required and a sixth, epoch
	 * milliseconds, is optional. A null property text yields an empty list. A record with fewer
	 * than five fields makes StringTokenizer throw NoSuchElementException, which is not caught.
	 * E.g. "<SAVED_REPORT>r1.html|My+Report|html|%2Fres|run+1|1000</SAVED_REPORT>" gives file
	 * r1.html, display name "My Report", directory "/res" and a run date 1000 ms after the epoch.
	 */
	public List readAllMetadata(String cap_sessid, PTError ptErr) {
		final String data = readResultsFromLdap(cap_sessid, ptErr);
		ConfigTagParser parser = new ConfigTagParser(data);

		List results = new ArrayList();
		String savedReportXml;
		try {
			while (null != (savedReportXml = parser.nextConfigTag(user_B_SAVED_REPORT, user_E_SAVED_REPORT))) {
				// Strips the start and end tags, leaving only the '|'-separated fields.
				String rawData = savedReportXml.substring(user_B_SAVED_REPORT.length(), savedReportXml.length() - user_E_SAVED_REPORT.length());
				StringTokenizer savedAttrsTok = new StringTokenizer(rawData, "|");

				final String resultsFile = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);
				final String displayname = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);
				final String resultsFileType = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);
				final String resultsDirectory = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);
				final String formattedReportRunDate = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);

				Date reportRunDate = null;
				// Records without a sixth field, or with a non-numeric one, get a null Date.
				if (savedAttrsTok.hasMoreTokens()) {
					final String epochDate = URLDecoder.decode(savedAttrsTok.nextToken(), INNER_ENCODING);
					try {
						long millis = Long.parseLong(epochDate);
						reportRunDate = new Date(millis);
					} catch (NumberFormatException nfe) {
						// This is fine, we'll treat the report as if it has no
						// epoch date
						reportRunDate = null;
					}
				}
				results.add( new ResultsMetadata(resultsFile, displayname, resultsFileType, resultsDirectory, formattedReportRunDate, reportRunDate) );
			}
		} catch (UnsupportedEncodingException uee) {
			log.error(uee);
		}

		// Only records whose result file still exists are returned, so the next write drops the
		// rest from the stored property.
		return filterDeletedResults(results);
	}

	/**
	 * Inverse of the parsing in readAllMetadata: writes the fields in the same order and appends
	 * epoch milliseconds only when a run Date is set. An empty collection gives an empty string.
	 */
	private static String formatMetadataForLdap(Collection resultMetadata) {
		StringBuilder s = new StringBuilder();
		try {
			for (Iterator iter = resultMetadata.iterator(); iter.hasNext();) {
				ResultsMetadata copyResults = (ResultsMetadata) iter.next();
				s.append(user_B_SAVED_REPORT);
				s.append(URLEncoder.encode(copyResults.getResultFileName(), INNER_ENCODING));
				s.append("|");
				s.append(URLEncoder.encode(copyResults.getDisplayname(), INNER_ENCODING));
				s.append("|");
				s.append(URLEncoder.encode(copyResults.getFileType(), INNER_ENCODING));
				s.append("|");
				s.append(URLEncoder.encode(copyResults.getResultDirectory(), INNER_ENCODING));
				s.append("|");
				s.append(URLEncoder.encode(copyResults.getFormattedReportRunDate(), INNER_ENCODING));

				Date reportRunDate = copyResults.getReportRunDate();
				if (null != reportRunDate) {
					long epochDate = reportRunDate.getTime();
					s.append("|");
					s.append(URLEncoder.encode(String.valueOf(epochDate), INNER_ENCODING));
				}
				s.append(user_E_SAVED_REPORT);
			}
		} catch (UnsupportedEncodingException uee) {
			log.info(uee.getMessage());
		}
		return s.toString();
	}

	/**
	 * Replaces the whole stored property with the given entries; when no profile entry is found,
	 * the plain property name is used. Failures are reported only through ptErr.
	 */
	private void saveResultsToLdap(Collection resultMetadata, String cap_sessid, PTError ptErr) {
		try {
			Hashtable reportProps = new Hashtable();
			final String profileName = "USER_SAVED_REPORTS";

			// If USE DB is true for this profile name then we will
			// store a value at USER_SAVED_REPORTS_<dbpath>,
			// else we will store the value at USER_SAVED_REPORTS

			ConfigEntry profileEntry = PTUtility.getSystemData().GetUserProfileEntry(profileName);
			if (profileEntry != null && profileEntry.GetUseDB()) {
				final String propName = profileName + "_" + new CcmApi().GetActiveUserInfo(cap_sessid).getDatabase();
				reportProps.put(propName, formatMetadataForLdap(resultMetadata));
			}
			else {
				reportProps.put(profileName, formatMetadataForLdap(resultMetadata));
			}

			reportProps.put("user", username);
			if (!UserPreferenceMgr.cacheUserLdapInfo(username, reportProps)) {
				ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0073"));
			}
		} catch (CcmApiException e) {
			ptErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0074", e.getMessage()));
		}
	}

	/**
	 * Adds the entry, or replaces the one for the same result file, while holding this accessor's
	 * lock.
	 */
	public synchronized void addMetadata(ResultsMetadata resultsMetadata, String cap_sessid, PTError ptErr) throws NameException {
		addAllMetadataUnsynchronized(Collections.singleton(resultsMetadata), cap_sessid, ptErr);
	}

	/**
	 * Throws one NameException naming every clashing display name, joined with ", "; an empty list
	 * does nothing.
	 */
	private static void throwOnNameConflict(List failedFiles) throws NameException {
		if (!failedFiles.isEmpty()) {
			String joined = StringUtils.join(failedFiles, ", ");
			String msg = PTUtility.getSystemData().getResourceString("java0602", joined);
			throw new NameException(msg);
		}
	}

	/**
	 * Logs the message when ptErr is fatal, so callers can simply return.
	 */
	private boolean isPtErrorFatal(PTError ptErr) {
		if (ptErr.isFatalError()) {
			log.info("Failed: Load User Saved Reports: " + ptErr.getMessage());
			return true;
		}
		return false;
	}

	/**
	 * Marks a result as saved by making the file and its companion "_lck" file read-only;
	 * isDisplaynameUnique later treats a non-writable file as saved. Both files are tried. Returns
	 * false if either setReadOnly call reports failure; an exception is only logged and leaves the
	 * return value unchanged.
	 */
	private static boolean markResultsFileAsSaved(String username, String saveResultsFile) {
		boolean ret = true;
		try {
			File resultsFile = new File(PTUtility.getWsfilesDir(username), saveResultsFile);
			boolean set_ro_ok = resultsFile.setReadOnly();
			if (!set_ro_ok) {
				log.info("Failed to save report: '" + saveResultsFile + "' for user: '" + username + "'");
				ret = false;
			}
		} catch (Exception e) {
			log.info("Failed to save report: '" + saveResultsFile + "' for user: '" + username + "'");
		}

		try {
			File lckOfRequestedFile = new File(PTUtility.getWsfilesDir(username), saveResultsFile + "_lck");
			boolean set_ro_ok = lckOfRequestedFile.setReadOnly();
			if (!set_ro_ok) {
				log.info("Failed to save report: '" + saveResultsFile + "_lck" + "' for user: '" + username + "'");
				ret = false;
			}
		} catch (Exception e) {
			log.info("Failed to save report: '" + saveResultsFile + "_lck" + "' for user: '" + username + "'");
		}
		return ret;
	}

	/**
	 * Renames and marks as saved each result file in the map, which goes from file name to new
	 * display name; files without an existing record are skipped. Successful entries are written
	 * back before conflicts are thrown, so a NameException still keeps the other renames. Returns
	 * false after a fatal read error or when any file could not be made read-only.
	 */
	public synchronized boolean saveResults(Map resultsFileToDisplayname, String cap_sessid, PTError ptErr) throws NameException {
		boolean allOk = true;
		List failedFiles = new ArrayList();

		List oldMetadata = readAllMetadata(cap_sessid, ptErr);
		if (isPtErrorFatal(ptErr)) {
			return false;
		}

		Map metadataByFile = mapFilesToMetadata(oldMetadata);

		// @formatter:off
		for (Iterator fileDispIter = resultsFileToDisplayname.entrySet().iterator(); fileDispIter.hasNext();) {
			Map.Entry entry = (Map.Entry) fileDispIter.next();

			String resultFileName = (String) entry.getKey();
			String newDisplayname = (String) entry.getValue();

			ResultsMetadata resultsMetadata = (ResultsMetadata) metadataByFile.get(resultFileName);
			if (null == resultsMetadata)
				continue;

			final ResultsMetadata copyResults = new ResultsMetadata(
					resultFileName,
					newDisplayname,
					resultsMetadata.getFileType(),
					resultsMetadata.getResultDirectory(),
					resultsMetadata.getFormattedReportRunDate(),
					resultsMetadata.getReportRunDate());

			// Checked against the map as it is being updated, so a rename made earlier in this
			// same call also counts.
			if (isDisplaynameUnique(copyResults, metadataByFile.values())) {
				// The record is replaced only once the files are read-only; on failure the old
				// display name stays.
				if (markResultsFileAsSaved(username, resultFileName)) {
					metadataByFile.put(resultFileName, copyResults);
				} else {
					allOk = false;
				}
			} else {
				failedFiles.add(newDisplayname);
			}
		}
		// @formatter:on
		saveResultsToLdap(metadataByFile.values(), cap_sessid, ptErr);
		throwOnNameConflict(failedFiles);
		return allOk;
	}

	/**
	 * Caller must hold this accessor's lock. New entries replace existing ones with the same
	 * result file name, with no display-name check.
	 */
	private void addAllMetadataUnsynchronized(Collection resultMetadata, String cap_sessid, PTError ptErr) throws NameException {
		List oldMetadata = readAllMetadata(cap_sessid, ptErr);
		Map metadataByFile = new HashMap(oldMetadata.size());
		metadataByFile.putAll(mapFilesToMetadata(oldMetadata));
		// Nothing is written after a fatal read, so a failed read never overwrites the stored list
		// with only the new entries.
		if (isPtErrorFatal(ptErr)) {
			return;
		}

		ArrayList failedFiles = new ArrayList();

		// @formatter:off
		for (Iterator it = resultMetadata.iterator(); it.hasNext();) {
			ResultsMetadata newResultsMetadata = (ResultsMetadata) it.next();
			String resultsFileName = newResultsMetadata.getResultFileName();
			metadataByFile.put(resultsFileName, newResultsMetadata);
		}
		// @formatter:on

		saveResultsToLdap(metadataByFile.values(), cap_sessid, ptErr);
		throwOnNameConflict(failedFiles);
	}

	/**
	 * Keeps, in order, the entries whose file exists under the root directory joined with the
	 * stored directory.
	 */
	private static List filterDeletedResults(Collection results) {
		List retList = new ArrayList(results.size());
		for (Iterator iterator = results.iterator(); iterator.hasNext();) {
			ResultsMetadata curReport = (ResultsMetadata) iterator.next();
			File f = new File(PTUtility.getRootDir() + curReport.getResultDirectory(), curReport.getResultFileName());
			if (f.exists()) {
				retList.add(curReport);
			}
		}
		return retList;
	}

	/**
	 * A display name clashes only with another file's entry whose file exists and is not writable,
	 * that is, one already saved. E.g. naming b.html "Weekly" fails if a.html is "Weekly" and
	 * read-only, but succeeds if a.html is still writable or gone. Entries for the same file never
	 * clash.
	 */
	private static boolean isDisplaynameUnique(ResultsMetadata comparisonMetadata, Collection values) {
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			ResultsMetadata existingMetadata = (ResultsMetadata) iterator.next();
			if (comparisonMetadata.getDisplayname().equals(existingMetadata.getDisplayname()) 
					&& !comparisonMetadata.getResultFileName().equals(existingMetadata.getResultFileName())) {
				File existingResultFile = new File(PTUtility.getRootDir() + existingMetadata.getResultDirectory(), existingMetadata.getResultFileName());
				if (existingResultFile.exists() && !existingResultFile.canWrite())
					return false;
			}
		}
		return true;
	}

	/**
	 * Keys each entry by result file name; a later entry with the same file name replaces an
	 * earlier one.
	 */
	public static Map mapFilesToMetadata(Collection resultsMetadata) {
		Map resultsFileToDisplayname = new HashMap(resultsMetadata.size());
		// @formatter:off
		for (Iterator iterator = resultsMetadata.iterator(); iterator.hasNext();) {
			ResultsMetadata metadata = (ResultsMetadata) iterator.next();
			resultsFileToDisplayname.put(metadata.getResultFileName(), metadata );
		}
		// @formatter:on
		return resultsFileToDisplayname;
	}

	/**
	 * Sequential scanner over the stored text: iNextReport is the position just after the last
	 * record returned, and each call resumes from there.
	 */
	private static class ConfigTagParser {

		private final String allConfigEntries;
		private int iNextReport = 0;

		public ConfigTagParser(String allConfigEntries) {
			this.allConfigEntries = allConfigEntries;
		}

		/**
		 * Returns the next substring from start through end, tags included, or null when no
		 * complete pair remains. E.g. on "x<A>1</A><A>2</A>" with tags <A> and </A>, the first
		 * call returns "<A>1</A>" and moves the cursor to 9, the second returns "<A>2</A>", and
		 * the third returns null.
		 */
		private String nextConfigTag(String start, String end) {
			// No stored data (e.g. the profile could not be read)
			if (allConfigEntries == null) {
				return null;
			}
			int iStart, iEnd;
			if (-1 == (iStart = allConfigEntries.indexOf(start, iNextReport))) {
				return null;
			}
			// The end tag is searched for from the start tag's position, so an end tag that comes
			// before it is ignored.
			if (-1 == (iEnd = allConfigEntries.indexOf(end, iStart))) {
				return null;
			}

			iNextReport = iEnd + end.length();

			return allConfigEntries.substring(iStart, iNextReport);
		}
	}
}
