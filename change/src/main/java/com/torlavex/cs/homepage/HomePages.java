/*
 * Holds a user's list of home pages together with a user-chosen default and an administrator
 * fallback default, and turns them into XML text that HomePagesFactory parses back.
 * getDefaultHomePage returns the user default only after setDefaultHomePage has run, and returns
 * the admin default otherwise. Lookup and removal match names case-insensitively and throw
 * UnknownHomePageException when nothing matches. toXml writes the default and each page's layout,
 * widths, reports and flattened config file, but it skips admin-defined pages unless forceSave is
 * true.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class HomePages {
	/**
	 * User-chosen default, returned by getDefaultHomePage only while hasDefaultHomePageBeenSet is
	 * true.
	 */
	private String defaultHomePage = "";
	private String adminDefaultHomePage = "";
	/**
	 * Becomes true on any call to setDefaultHomePage, even with an empty value, and no method here
	 * sets it back to false.
	 */
	private boolean hasDefaultHomePageBeenSet = false;
	/**
	 * setHomePages sorts a list before storing it, and getHomePages returns this list itself
	 * rather than a copy.
	 */
	private List<HomePage> homePages = new ArrayList<HomePage>();
	/**
	 * Set from outside, for example by HomePagesFactory, and never written into the XML.
	 */
	private long timeStamp;

	public HomePages() {
		super();
	}

	/**
	 * Copy constructor; each home page of the original is copied as well.
	 * 
	 * @param origial original HomePages entity.
	 */
	public HomePages(HomePages origial) {
		// The getter is used here, so an original whose flag is false passes its admin default
		// into defaultHomePage. Because the flag stays false, getDefaultHomePage on the copy still
		// returns the admin default, as it does on the original.
		defaultHomePage = origial.getDefaultHomePage();
		adminDefaultHomePage = origial.adminDefaultHomePage;
		hasDefaultHomePageBeenSet = origial.hasDefaultHomePageBeenSet();
		timeStamp = origial.timeStamp;

		// Each entry is rebuilt through HomePage's copy constructor, so the copy never shares the
		// original's list object.
		List<HomePage> tmpHomePages = origial.getHomePages();
		for (int i = 0; i < tmpHomePages.size(); i++) {
			homePages.add(new HomePage(tmpHomePages.get(i)));
		}
	}

	public String getDefaultHomePage() {
		// Example: with admin default "A" and no call to setDefaultHomePage, this returns "A".
		// After setDefaultHomePage("U") it returns "U", even if "U" is empty.
		if (hasDefaultHomePageBeenSet == true) return defaultHomePage;
		return adminDefaultHomePage;
	}

	public void setDefaultHomePage(String defaultHomePage) {
		this.defaultHomePage = defaultHomePage;
		hasDefaultHomePageBeenSet = true;
	}

	public boolean hasDefaultHomePageBeenSet() {
		return hasDefaultHomePageBeenSet;
	}

	public String getAdminDefaultHomePage() {
		return adminDefaultHomePage;
	}

	public void setAdminDefaultHomePage(String adminDefaultHomePage) {
		this.adminDefaultHomePage = adminDefaultHomePage;
	}

	public List<HomePage> getHomePages() {
		return homePages;
	}

	/**
	 * The given list is sorted in place by HomePage's natural ordering and then kept by reference,
	 * so the caller's list is reordered and shared.
	 */
	public void setHomePages(List<HomePage> homePages) {
		Collections.sort(homePages);
		this.homePages = homePages;
	}

	/**
	 * Returns the first page whose name matches, ignoring case.
	 */
	public HomePage getHomePage(String name) throws UnknownHomePageException {
		for (HomePage homePage : this.homePages) {
			if (homePage.getName().equalsIgnoreCase(name)) {
				return homePage;
			}
		}
		// The name is HTML-encoded before it is put into the localized "unknownHomePageX" message.
		throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("unknownHomePageX", StringUtils.encodeString(name, "HTML_MARKUP_ONLY")));
	}

	/**
	 * Removes only the first page whose name matches, ignoring case. It returns straight after the
	 * removal, so the loop never moves on over the changed list.
	 */
	public boolean removeHomePage(String name) throws UnknownHomePageException {
		for (HomePage homePage : this.homePages) {
			if (homePage.getName().equalsIgnoreCase(name)) {
				// This compares against the stored user default, not the admin fallback. The flag
				// stays true, so getDefaultHomePage then returns "" rather than the admin default.
				if (name.equalsIgnoreCase(defaultHomePage)) {
					defaultHomePage = "";
				}
				return this.homePages.remove(homePage);
			}
		}
		throw new UnknownHomePageException(PTUtility.getSystemData().getResourceString("unknownHomePageX", StringUtils.encodeString(name, "HTML_MARKUP_ONLY")));
	}

	/**
	 * Pages that are not admin-defined are always written, and admin-defined pages are written
	 * only when forceSave is true.
	 */
	public String toXml(boolean forceSave) throws XMLStreamException {

		String val = "";
		boolean adminDefined;

		XMLOutputFactory xoFactory = XMLOutputFactory.newInstance();
		StringWriter stringWriter = new StringWriter();
		XMLStreamWriter xmlStreamWriter = xoFactory.createXMLStreamWriter(stringWriter);

		try {
			xmlStreamWriter.writeStartDocument("UTF-8", "1.0");
			xmlStreamWriter.writeStartElement("homePages");
			// Only a user default that was set and is non-null gets written. The admin default
			// never appears in the output.
			if (defaultHomePage != null && hasDefaultHomePageBeenSet) {
				xmlStreamWriter.writeStartElement("default");
				xmlStreamWriter.writeCharacters(defaultHomePage);
				xmlStreamWriter.writeEndElement(); //end of default element
			}

			for (int i = 0; i < homePages.size(); i++) {
				HomePage hp1 = homePages.get(i);
				adminDefined = hp1.getAdminDefined();
				if (forceSave || !adminDefined) {

					xmlStreamWriter.writeStartElement("homePage");

					xmlStreamWriter.writeStartElement("name");
					xmlStreamWriter.writeCharacters(hp1.getName());
					xmlStreamWriter.writeEndElement(); //end of name element

					xmlStreamWriter.writeStartElement("pageLayout");
					xmlStreamWriter.writeCharacters(hp1.getPageLayout());
					xmlStreamWriter.writeEndElement(); //end of pagelayout element

					xmlStreamWriter.writeStartElement("database");
					xmlStreamWriter.writeCharacters(hp1.getDatabaseName());
					xmlStreamWriter.writeEndElement(); //end of database element

					xmlStreamWriter.writeStartElement("specifiedColumnWidths");
					// This is the page's specifiedColumnWidths value turned into text, which the
					// factory reads back with Boolean.valueOf.
					val = String.valueOf(hp1.getSpecifiedColumnWidths());
					xmlStreamWriter.writeCharacters(val);
					xmlStreamWriter.writeEndElement(); //end of specifiedcolumnwidths element

					xmlStreamWriter.writeStartElement("adminDefined");
					xmlStreamWriter.writeCharacters(String.valueOf(adminDefined));
					xmlStreamWriter.writeEndElement(); //end of adminDefined element

					xmlStreamWriter.writeStartElement("firstColumnWidth");
					xmlStreamWriter.writeCharacters(String.valueOf(hp1.getFirstColumnWidth()));
					xmlStreamWriter.writeEndElement(); //end of firstColumnWidth element

					xmlStreamWriter.writeStartElement("secondColumnWidth");
					xmlStreamWriter.writeCharacters(String.valueOf(hp1.getSecondColumnWidth()));
					xmlStreamWriter.writeEndElement(); //end of secondColumnWidth element

					xmlStreamWriter.writeStartElement("reports");
					List<HomePageReport> hprs = hp1.getHomePageReports();
					for (int j = 0; j < hprs.size(); j++) {
						HomePageReport hpr1 = hprs.get(j);
						xmlStreamWriter.writeStartElement("report");

						xmlStreamWriter.writeStartElement("name");
						xmlStreamWriter.writeCharacters(hpr1.getName());
						xmlStreamWriter.writeEndElement(); //end of name element

						xmlStreamWriter.writeStartElement("dropArea");
						xmlStreamWriter.writeCharacters(hpr1.getDropArea());
						xmlStreamWriter.writeEndElement(); //end of dropArea element

						xmlStreamWriter.writeStartElement("sortPosition");
						xmlStreamWriter.writeCharacters(String.valueOf(hpr1.getSortPosition()));
						xmlStreamWriter.writeEndElement(); //end of sortPosition element

						xmlStreamWriter.writeStartElement("configType");
						// 5: admin defined home page report, 4: user home page report
						val = adminDefined ? String.valueOf(5) : String.valueOf(4);
						xmlStreamWriter.writeCharacters(val);
						xmlStreamWriter.writeEndElement(); //end of configType element

						xmlStreamWriter.writeStartElement("expanded");
						xmlStreamWriter.writeCharacters(String.valueOf(hpr1.isExpanded()));
						xmlStreamWriter.writeEndElement(); //end of expanded element

						xmlStreamWriter.writeEndElement(); // end of report tag
					}

					xmlStreamWriter.writeEndElement();//end of reports tag

					xmlStreamWriter.writeStartElement("configFile");
					// The whole config file is flattened into one delimited string, and the
					// factory hands this text to new ConfigFile(1, val).
					xmlStreamWriter.writeCharacters(hp1.getConfigFile().CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]"));
					xmlStreamWriter.writeEndElement(); //end of configFile element

					xmlStreamWriter.writeEndElement(); // end of homePage tag

				}
			}

			xmlStreamWriter.writeEndElement();// end of homePages tag
			xmlStreamWriter.writeEndDocument();
			xmlStreamWriter.flush();

			// The text is taken before finally closes the writer. Closing happens even when
			// writing throws.
			return stringWriter.toString();
		} finally {
			if (xmlStreamWriter != null) {
				xmlStreamWriter.close();
			}
		}

	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
