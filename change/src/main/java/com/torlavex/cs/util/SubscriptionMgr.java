package com.torlavex.cs.util;

import com.torlavex.cs.ChangeException;
import com.torlavex.cs.XmlMgrBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the value of a subscription attribute: an XML list of the users who want to hear of
 * changes to a CR,
 * <pre>
 * &lt;subscription&gt;
 *   &lt;subscriber&gt;&lt;username&gt;jo&lt;/username&gt;&lt;email&gt;jo@host&lt;/email&gt;&lt;readonly&gt;true&lt;/readonly&gt;&lt;/subscriber&gt;
 * &lt;/subscription&gt;
 * </pre>
 * A read-only subscriber cannot remove the subscription. The list is shown in each report
 * format, and triggers notify its subscribers.
 */
public class SubscriptionMgr extends XmlMgrBase {
	public static final String TAG_SUBSCRIPTION = "subscription";
	public static final String TAG_SUBSCRIBER = "subscriber";
	public static final String TAG_USERNAME = "username";
	public static final String TAG_EMAIL = "email";
	public static final String TAG_READONLY = "readonly";

	private final PTError ptError;
	private List<Element> subscribers = new ArrayList<Element>();
	private int traversal = -1;

	public SubscriptionMgr(PTError ptError) {
		this.ptError = ptError;
	}

	/**
	 * Parses the attribute value.
	 *
	 * @throws ChangeException if it is not subscription XML
	 */
	public void LoadSubscriptions(String subscriptionXml) throws ChangeException {
		if (LoadXMLDocument(subscriptionXml, ptError) == null) {
			throw new ChangeException(ptError.getMessage(), null);
		}
		subscribers = new ArrayList<Element>();
		NodeList nodes = getDocument().getElementsByTagName(TAG_SUBSCRIBER);
		for (int i = 0; i < nodes.getLength(); i++) {
			subscribers.add((Element) nodes.item(i));
		}
		traversal = -1;
	}

	/**
	 * The text of a subscriber's child element, such as "username" or "email"; "" when it has
	 * none.
	 */
	public String getAttribute(Node subscriber, String name) {
		String value = getChildElementValue(subscriber, name);
		return value == null ? "" : value.trim();
	}

	public Node GetFirstSubscriber() {
		traversal = 0;
		return traversal < subscribers.size() ? subscribers.get(traversal) : null;
	}

	public Node GetNextSubscriber() {
		if (traversal >= 0 && traversal < subscribers.size()) {
			traversal++;
		}
		return traversal >= 0 && traversal < subscribers.size() ? subscribers.get(traversal) : null;
	}

	private Element find(String user) {
		for (Element subscriber : subscribers) {
			if (getAttribute(subscriber, TAG_USERNAME).equals(user)) {
				return subscriber;
			}
		}
		return null;
	}

	/**
	 * "true" when the user subscribes, else "false".
	 */
	public String isASubscriber(String user) {
		return Boolean.toString(find(user) != null);
	}

	/**
	 * "true" when the user subscribes and may not remove the subscription, else "false".
	 */
	public String isASubscriberReadOnly(String user) {
		Element subscriber = find(user);
		return Boolean.toString(subscriber != null && Boolean.parseBoolean(getAttribute(subscriber, TAG_READONLY)));
	}

	/**
	 * User name to e-mail address of each subscriber but the given user, who made the change and
	 * needs no notice of it.
	 */
	public Map<String, String> getSubscriberMap(String user) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Element subscriber : subscribers) {
			String name = getAttribute(subscriber, TAG_USERNAME);
			if (name.length() > 0 && !name.equals(user)) {
				map.put(name, getAttribute(subscriber, TAG_EMAIL));
			}
		}
		return map;
	}

	/**
	 * The values joined with commas, skipping empty ones, as for a mail address list.
	 */
	public String convertSubscriberListToString(ArrayList<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (value != null && value.length() > 0) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(value);
			}
		}
		return sb.toString();
	}

	/**
	 * Declares a Javascript object holding the subscribers as an array of {username, email,
	 * readonly}.
	 */
	public String toJavascript(String jsParentObjName) {
		StringBuilder js = new StringBuilder();
		js.append("var ").append(jsParentObjName).append(" = new Object();").append(PTUtility.Line_Separator);
		js.append(jsParentObjName).append(".subscribers = new Array();").append(PTUtility.Line_Separator);
		int i = 0;
		for (Element subscriber : subscribers) {
			js.append(jsParentObjName).append(".subscribers[").append(i++).append("] = {username: ")
					.append(StringUtils.valueToJSString(getAttribute(subscriber, TAG_USERNAME)))
					.append(", email: ").append(StringUtils.valueToJSString(getAttribute(subscriber, TAG_EMAIL)))
					.append(", readonly: ")
					.append(Boolean.parseBoolean(getAttribute(subscriber, TAG_READONLY)))
					.append("};").append(PTUtility.Line_Separator);
		}
		return js.toString();
	}

	/**
	 * A table of the subscribers' names and addresses.
	 */
	public String toHTML() {
		StringBuilder sb = new StringBuilder();
		if (subscribers.isEmpty()) {
			return "";
		}
		sb.append("<TABLE CELLSPACING=0 CELLPADDING=2 BORDER=0>").append(PTUtility.Line_Separator);
		for (Element subscriber : subscribers) {
			sb.append(" <TR><TD>")
					.append(StringUtils.encodeString(getAttribute(subscriber, TAG_USERNAME), "HTML"))
					.append("</TD><TD>")
					.append(StringUtils.encodeString(getAttribute(subscriber, TAG_EMAIL), "HTML"))
					.append("</TD></TR>").append(PTUtility.Line_Separator);
		}
		sb.append("</TABLE>");
		return sb.toString();
	}

	/**
	 * One line per subscriber in RTF.
	 */
	public String toRTF() {
		return list("RTF", "\\par ");
	}

	/**
	 * The subscription XML itself.
	 */
	public String toXML() {
		return getDocument() == null ? "" : toString();
	}

	/**
	 * The subscribers separated by semicolons, encoded for CSV.
	 */
	public String toCSV() {
		return list("CSV", ";");
	}

	/**
	 * One subscriber per line.
	 */
	public String toTXT() {
		return list(null, PTUtility.Line_Separator);
	}

	private String list(String encoding, String separator) {
		StringBuilder sb = new StringBuilder();
		for (Element subscriber : subscribers) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			String entry = getAttribute(subscriber, TAG_USERNAME);
			String email = getAttribute(subscriber, TAG_EMAIL);
			if (email.length() > 0) {
				entry += " <" + email + ">";
			}
			sb.append(encoding == null ? entry : StringUtils.encodeString(entry, encoding));
		}
		return sb.toString();
	}
}
