/*
 * Receives a change request's log as a series of callbacks and appends one Comment to the given
 * Discussion for each entry. Each header call resets the creator, date, title and identifier for
 * the new entry. beginLogText or addToExtendedTextBuffer creates the description buffer, the add*
 * text calls fill it, and endLogText builds the Comment. Each comment records the previous one as
 * inReplyTo, so the entries form a chain in the order they arrive. The expected order is a header,
 * then text, then endLogText.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.resources.Comment;
import com.ibm.rational.oslc2.resources.Discussion;
import com.ibm.rational.oslc2.resources.Person;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Pair;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.util.logbuilder.LogBuilder;
import com.torlavex.cs.webservices.SoapLogBuilder;

import java.net.URI;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The SOAP interface does a lot of its internal work as a raw wad of text. The
 * RIF has a much more structured model of discussions. This class is an adapter
 * that performs that conversion.
 */
@Version("%full_filespec: DiscussionLogBuilder.java,5:java:W#1 %")
public class DiscussionLogBuilder implements LogBuilder {
	private static final Logger log = Logger.getLogger(DiscussionLogBuilder.class);

	private final Discussion discussion;
	private final String crid;
	private final String synergyLogAttribute;

	/**
	 * Identifiers count up as 0, 1, 2 and so on, one per header, and are never reset within one
	 * builder.
	 */
	private int identifierCount = 0;
	private String identifier;
	private Person creator;
	private String title;
	private Date created;
	private StringBuilder description;
	/**
	 * Holds the last comment built, which becomes the parent of the next one; it is null before
	 * the first endLogText.
	 */
	private Comment inReplyTo;
	private final CsDateFormat dateFormat;
	private UserInfo user;

	public DiscussionLogBuilder(UserInfo user, Discussion discussion, String crid, String synergyLogAttribute) {
		this.discussion = discussion;
		this.crid = crid;
		this.dateFormat = new CsDateFormat(ServiceLocator.dateFormatProvider().getAccentJavaFormat());
		this.user = user;
		this.synergyLogAttribute = synergyLogAttribute;
	}

	@Override
	public void addExtendedLogText(String extendedText) {
		// Needs the description buffer to exist already. The stored database form is converted to
		// plain text and appended with no separator.
		description.append(ExtendedTextMgr.fromDatabaseString(extendedText).toText());
	}

	@Override
	public void addLogText(String text) {
		// The separator goes only between pieces, so the first piece has no leading line break.
		if (this.description.length() != 0) {
			this.description.append(PTUtility.Line_Separator);
		}
		this.description.append(text);
	}

	@Override
	public void addModificationHeader(String header) {
		doHeader(header);
	}

	private void doHeader(String header) {
		// When the header cannot be split into a display name and a date (pair is null), the
		// comment gets no creator and no date but still uses the header as its title.
		Pair<String, Date> pair = SoapLogBuilder.parseDisplayNameAndDate(dateFormat, header);
		// Clearing these first means values from the previous entry never carry over into this
		// one.
		this.creator = null;
		this.created = null;
		if (pair != null) {
			String username = parseUsername(pair.getA());
			// A creator is set only when the name resolves to a known user.
			if (username != null) {
				URI personUri = RestUrls.forPerson(user, username);
				this.creator = new Person(personUri.toString(), username);
			}
			this.created = pair.getB();
		}
		this.title = header;
		// For example, the third header seen by this builder gets the identifier "2".
		this.identifier = (identifierCount++) + "";
	}

	// tried in order: "Name (user)" first, then the whole text as the user name.
	private final Pattern TRAILING_USERNAME = Pattern.compile(".*\\((.+)\\)$");
	/**
	 * Used with matches(), this captures the whole text when it is non-empty and contains no line
	 * breaks.
	 */
	private final Pattern ONLY_USERNAME = Pattern.compile("(.+)$");

	/**
	 * For example, "Name (uid)" first tries "uid". If that has no LDAP profile, it tries the whole
	 * string "Name (uid)". The database admin name is mapped to the local admin user id. A lookup
	 * failure logs a warning and moves on to the next pattern, and the method returns null when no
	 * pattern resolves.
	 */
	private String parseUsername(String text) {
		Pattern[] patternsToTry = new Pattern[] { TRAILING_USERNAME, ONLY_USERNAME };
		for (Pattern pattern : patternsToTry) {
			Matcher matcher = pattern.matcher(text);
			if (matcher.matches()) {
				try {
					String username = matcher.group(1);
					if (username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
						// synergy dba is special.
						return ServiceLocator.getLocalAdminService().getLocalAdminUserId();
					}
					if (LdapCacheService.getUserProfile(username, true) != null) {
						return username;
					}
				} catch (NamingException e) {
					log.warn("Could not lookup user profile for " + text + ".", e);
					continue;
				}
			}
		}
		// not found.
		return null;
	}

	@Override
	public String finish() {
		// Comments are added straight to the discussion, so there is no text result to return.
		return null;
	}

	@Override
	public void addNoteHeader(String header) {
		doHeader(header);
	}

	@Override
	public void addToExtendedTextBuffer(String text) {
		if (this.description == null) {
			this.description = new StringBuilder();
		}

		// If any character in the text has code 2, the whole text is appended as-is, with no
		// separator, and scanning stops at the first such character.
		for (char ch : text.toCharArray()) {
			if (ch == 2) {
				// Do not trim, it is formatted text, and
				// that includes leading/trailing spaces.
				this.description.append(text);
				return;
			}
		}

		if (this.description.length() != 0) {
			this.description.append(PTUtility.Line_Separator);
		}
		this.description.append(text);
	}

	@Override
	public void addTransitionHeader(String header) {
		doHeader(header);
	}

	@Override
	public void beginLogText() {
		// Starts a new buffer for each entry and discards any earlier text.
		this.description = new StringBuilder();
	}

	@Override
	public void endLogText() {
		// The comment's URL comes from the CR id, the log attribute and the current identifier.
		// The whole description is trimmed here.
		Comment comment = new Comment(
			RestUrls.forComment(user,
				crid,
				synergyLogAttribute, identifier).toString(),
			identifier,
			creator,
			title,
			created,
			description.toString().trim(),
			discussion,
			inReplyTo);
		// The new comment must be recorded here, after it is built, so that the next entry replies
		// to it.
		this.inReplyTo = comment;
		discussion.addComment(comment);
	}

	/**
	 * Text is appended immediately rather than held back, so there is nothing to flush.
	 */
	@Override
	public void flushExtendedTextBuffer() {
	}
}
