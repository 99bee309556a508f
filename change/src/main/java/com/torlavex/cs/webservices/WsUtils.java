/*
 * Static helpers for the web-service layer: resolving and license-checking users through CcmApi,
 * spooling an attachment DataSource into a temporary file, converting a Date to a Calendar, and
 * adding OSLC change-set URLs to form items. The class is abstract with a private constructor, so
 * it is never instantiated.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.objectapi.oslc.resources.ChangeSet;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.activation.DataSource;

/**
 * Common methods and constants used for web service implementation
 */
abstract class WsUtils {
	public static final String SCCS_ID = "@(#) %full_filespec: WsUtils.java,6:java:W#3 %";

	private WsUtils() {
	}

	/**
	 * Attribute name under which getTaskOslcUrl stores each computed URL.
	 */
	public static String OSLC_URL = "oslc_url";

	/*
	 * @throws ChangeRuntimeException
	 */
	public static UserInfo activateUser(String ssoToken) {
		// Both the CcmApi failure and a failed license check surface as ChangeRuntimeException, so
		// callers see one unchecked type.
		try {
			UserInfo info = new CcmApi().GetActiveUserInfo(ssoToken);
			info.performLicenseCheck();
			return info;
		} catch (CcmApiException e) {
			throw new ChangeRuntimeException(e);
		} catch (LicensingException e) {
			throw new ChangeRuntimeException(e);
		}

	}

	public static UserInfo getActiveUser(String user) {
		// Returns null instead of throwing when the lookup fails, so callers must check for null.
		try {
			return new CcmApi().GetUserInfo(user);
		} catch (CcmApiException e) {
			return null;
		}
	}

	private static void writeSmallAttachmentToFile(DataSource ds, File file) throws IOException {
		// The stream is closed in the finally block even when the copy throws.
		InputStream istr = ds.getInputStream();
		try {
			IoUtils.copyStreamToFile(istr, file);
		} finally {
			istr.close();
		}
	}

	static File writeAttachmentToTmpdir(DataSource ds) {
		// If the copy fails, the temp file is deleted before the error is rethrown, so no partial
		// file is left behind.
		File result = IoUtils.createWsTempFile("web_service_attachment");
		try {
			writeSmallAttachmentToFile(ds, result);
			return result;
		} catch (IOException e) {
			IoUtils.deleteFile(result);
			throw new ChangeRuntimeException(e);
		}
	}

	public static Calendar toXmlCal(Date date) {
		// The calendar uses the default time zone and locale, with its time set to the given
		// instant.
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);
		return cal;
	}

	public static void getTaskOslcUrl(UserInfo userInfo, FormData data) {

		// A central server resolves URLs against the user's context database; otherwise it uses
		// the user's own database.
		boolean is_server = ServiceLocator.getServerTypeService().isCentralServer();
		String databaseName = is_server ? userInfo.getContextDatabase() : userInfo.getDatabase();
		for (String formDataKey : Collections.list(data.enumKeys())) {
			FormAttribute cvid = data.getItem(formDataKey).getAttribute("cvid");
			String url = "";
			try {
				// The cvid is parsed as an int, so a value such as "42" yields the resource URL
				// for object 42 in that database.
				url = ChangeSet.getChangeSetResourceURL(databaseName, Integer.parseInt(cvid.getValue()));
			} catch (NumberFormatException e) { // items without a numeric cvid are skipped
				continue;
			} catch (CcmIOException e) { // another error we can't resolve
				continue;
			}
			// Only items whose URL was resolved get the oslc_url attribute, and it is added to the
			// item in place.
			FormAttribute urlAttr = new FormAttribute(OSLC_URL, url, false);
			data.getItem(formDataKey).addAttribute(urlAttr);
		}
	}
}
