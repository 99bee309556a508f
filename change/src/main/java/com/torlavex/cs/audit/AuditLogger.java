package com.torlavex.cs.audit;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * One entry of the administration audit trail: who did what (the operation), when, and the
 * details (what was added, deleted or changed). printAuditTrail appends it to
 * logs/audit_log.xml, as an &lt;entry&gt; of the &lt;audit_log&gt; root, while admin auditing
 * is enabled in pt.cfg.
 */
public class AuditLogger {
	private static final Logger log = Logger.getLogger(AuditLogger.class);

	static final String AUDIT_LOG = "audit_log.xml";
	private static final String ROOT_BEGIN = "<audit_log>";
	private static final String ROOT_END = "</audit_log>";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private String userId;
	private Date date;
	private AuditConstants.OperationType operation;
	@SuppressWarnings("rawtypes")
	private Map details;
	private String type;
	private String defaultAclRule;

	public AuditLogger() {
	}

	/**
	 * An entry of the given user and operation, dated now.
	 */
	@SuppressWarnings("rawtypes")
	public AuditLogger(String userId, AuditConstants.OperationType operation, Map details) {
		this.userId = userId;
		this.operation = operation;
		this.details = details;
		this.date = new Date();
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setOperation(AuditConstants.OperationType operation) {
		this.operation = operation;
	}

	@SuppressWarnings("rawtypes")
	public void setDetails(Map details) {
		this.details = details;
	}

	/**
	 * The details, keyed by an action, object or package type; callers add to this map.
	 */
	@SuppressWarnings("rawtypes")
	public Map getDetails() {
		if (details == null) {
			details = new HashMap();
		}
		return details;
	}

	/**
	 * A sub-kind of the operation, such as INSTALL or UNINSTALL of a package.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * The new default rule of an access control list.
	 */
	public void setDefaultAclRule(String defaultAclRule) {
		this.defaultAclRule = defaultAclRule;
	}

	private static File getAuditLog() {
		return new File(PTUtility.getLogDir(), AUDIT_LOG);
	}

	/**
	 * Appends this entry to the audit log, if admin auditing is enabled.
	 */
	public void printAuditTrail() {
		if (!PTUtility.getSystemData().adminAuditEnabled()) {
			return;
		}
		StringBuilder xml = new StringBuilder();
		xml.append("<entry>");
		element(xml, "user", userId);
		element(xml, "date", date == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z").format(date));
		element(xml, "operation", operation == null ? null : operation.name());
		element(xml, "type", type);
		element(xml, "default_acl_rule", defaultAclRule);
		if (details != null && !details.isEmpty()) {
			xml.append("<details>");
			for (Object o : details.entrySet()) {
				Map.Entry<?, ?> detail = (Map.Entry<?, ?>) o;
				xml.append("<detail key=\"").append(escape(String.valueOf(detail.getKey()))).append("\">");
				appendValue(xml, detail.getValue());
				xml.append("</detail>");
			}
			xml.append("</details>");
		}
		xml.append("</entry>").append(PTUtility.Line_Separator);
		append(xml.toString());
	}

	private static void appendValue(StringBuilder xml, Object value) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				xml.append("<item>");
				appendValue(xml, item);
				xml.append("</item>");
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				xml.append("<value key=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
				appendValue(xml, e.getValue());
				xml.append("</value>");
			}
		} else {
			xml.append(escape(String.valueOf(value)));
		}
	}

	private static void element(StringBuilder xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name)
					.append('>');
		}
	}

	/**
	 * The details of an entry as text: "key: value, value" a line. The values are already
	 * escaped.
	 */
	private static String detailsAsHtml(String details) {
		return details.replaceAll("<detail key=\"([^\"]*)\">", "$1: ").replace("</detail>", "<BR>")
				.replaceAll("<value key=\"([^\"]*)\">", "$1=").replace("</value>", "; ").replace("<item>", "")
				.replace("</item>", ", ");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Inserts the entry before the closing root tag, starting the file when there is none.
	 */
	private static synchronized void append(String entry) {
		File file = getAuditLog();
		try {
			String content = file.exists() ? FileUtils.readFileToString(file, UTF8) : "";
			int end = content.lastIndexOf(ROOT_END);
			if (end < 0) {
				content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + PTUtility.Line_Separator + ROOT_BEGIN
						+ PTUtility.Line_Separator;
				end = content.length();
				content += ROOT_END;
			}
			FileUtils.writeStringToFile(file, content.substring(0, end) + entry + content.substring(end), UTF8);
		} catch (IOException e) {
			log.error("Failed to write the audit trail to " + file, e);
		}
	}

	/**
	 * Copies the audit log into the temporary directory for download.
	 *
	 * @return the copy's file name in PTUtility.getTempDir()
	 */
	public static synchronized String getTempFile() throws IOException {
		String name = "audit_log_" + System.currentTimeMillis() + ".xml";
		FileUtils.copyFile(getAuditLog(), new File(PTUtility.getTempDir(), name));
		return name;
	}

	/**
	 * Writes the audit log as an HTML table into the temporary directory.
	 *
	 * @return the path of that page
	 * @throws FileNotFoundException when there is no audit log
	 */
	public static synchronized String generateView() throws FileNotFoundException {
		File file = getAuditLog();
		if (!file.exists()) {
			throw new FileNotFoundException(file.getPath());
		}
		StringBuilder html = new StringBuilder();
		html.append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2>").append(PTUtility.Line_Separator);
		try {
			String content = FileUtils.readFileToString(file, UTF8);
			int from = 0;
			String entry;
			while ((entry = StringUtils.extract(content, "<entry>", "</entry>", from)).length() > 0) {
				from = content.indexOf("</entry>", content.indexOf("<entry>", from)) + "</entry>".length();
				String operation = StringUtils.extract(entry, "<operation>", "</operation>");
				String type = StringUtils.extract(entry, "<type>", "</type>");
				html.append("<TR><TD>").append(StringUtils.extract(entry, "<user>", "</user>"))
						.append("</TD><TD>").append(StringUtils.extract(entry, "<date>", "</date>"))
						.append("</TD><TD>").append(operation).append(type.length() > 0 ? " " + type : "")
						.append("</TD><TD>").append(detailsAsHtml(StringUtils.extract(entry, "<details>", "</details>")))
						.append(StringUtils.extract(entry, "<default_acl_rule>", "</default_acl_rule>"))
						.append("</TD></TR>").append(PTUtility.Line_Separator);
			}
			html.append("</TABLE>");
			File view = new File(PTUtility.getTempDir(), "audit_log_view.html");
			FileUtils.writeStringToFile(view, html.toString(), UTF8);
			return view.getPath();
		} catch (IOException e) {
			log.error("Failed to render the audit log", e);
			throw new FileNotFoundException(e.getMessage());
		}
	}
}
