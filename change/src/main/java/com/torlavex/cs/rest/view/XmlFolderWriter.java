/*
 * Writes a folder as an Atom feed, with one entry per folder member. sendFolder opens the document
 * and writes the feed header through startFolderAtomFeed. For each member it then writes an entry
 * whose content is the member element built by folderMember, and finally closes the feed and the
 * document.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.RestFolderMember;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;

/**
 * Helper for writing folder and report lists.
 */
@Version("%full_filespec: XmlFolderWriter.java,3:java:W#1 %")
public class XmlFolderWriter
extends XmlResourceWriter
{

	/**
	 * Generate a folder response to the REST API.
	 * @param call The current rest call
	 * @param title Folder title.
	 * @param members Folder members.
	 * @throws IOException
	 */
	public void sendFolder(RestCall call, String title, List<RestFolderMember> members)
			throws IOException
	{
		try {
			TransformerHandler doc = openAtomDocument(call);
			// A single timestamp is taken so that the feed and every entry report the same updated
			// time.
			Date now = new Date();
			startFolderAtomFeed(doc, call, now, title);

			for (RestFolderMember member : members) {
				startAtomEntry(doc);
				atomTitle(doc, member.label());
				// The member URL serves as both the alternate link and the Atom id of the entry.
				atomLink(doc, "alternate", member.url().toString());
				atomId(doc, member.url().toString());
				atomUpdated(doc, now);
				atomAuthor(doc, PTUtility.getStringProvider().getResourceString("productName"));
				startAtomContent(doc);
				folderMember(doc, member);
				endAtomContent(doc);
				endAtomEntry(doc);
			}

			endAtomFeed(doc);
			closeAtomDocument(doc);
		}
		catch (Exception e) {
			// Runtime exceptions pass through unchanged, while checked ones such as SAXException
			// are wrapped in an IOException so the method only declares IOException.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new IOException("Failed to convert the CR XML.", e);

			}
		}
	}

	private void folderMember(TransformerHandler doc, RestFolderMember member)
		throws SAXException
	{
		// The element's local name comes from the member's tag, so the same name must be given to
		// the matching endElement call below.
		String name = member.tag();

		// The member element is in the change namespace.
		startElement(doc, "http://jazz.net/ns/cm/1.0/change#", name,
						createSingleAttribute(doc, "rdf:about", member.url().toString()));

		simpleElement(doc, "dc:title", member.label());

		endElement(doc, "http://jazz.net/ns/cm/1.0/change#", name);
	}

	private void startFolderAtomFeed(TransformerHandler doc, RestCall call, Date date,
                                     String folderName)
		throws SAXException
	{
		// The request URI serves as both the feed id and its self link.
		String requestUri = call.getRequestUri();

		doc.startPrefixMapping("", "http://www.w3.org/2005/Atom");
		startElement(doc, "http://www.w3.org/2005/Atom", "feed");

		atomTitle(doc, folderName);
		atomId(doc, requestUri);
		atomAuthor(doc, call);
		atomLink(doc, "self", requestUri);
		atomUpdated(doc, date);
	}

}
