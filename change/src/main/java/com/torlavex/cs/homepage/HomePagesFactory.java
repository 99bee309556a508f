/*
 * Rebuilds a HomePages object from the XML text that HomePages.toXml produces and stamps it with
 * the caller's timestamp. The DOM is walked in layers: each homePages element, then its default
 * and homePage children, then each page's fields, then the reports inside it. Child elements with
 * other names are ignored, and missing ones leave defaults in place. Any parse failure is logged
 * rather than thrown, leaving whatever was parsed up to that point.
 */
package com.torlavex.cs.homepage;

import com.torlavex.cs.config.ConfigFile;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HomePagesFactory {
	/**
	 * Stays null when the constructor receives null data.
	 */
	private HomePages homePages;
	final static Logger log = Logger.getLogger(HomePageFactory.class);

	/**
	 * Parse errors never reach the caller from here, because parseHomePagesXml catches them and
	 * logs them.
	 */
	public HomePagesFactory(String data, long timeStamp) throws XMLStreamException, UnsupportedEncodingException {

		if (data != null) {
			homePages = new HomePages();
			parseHomePagesXml(data);
			homePages.setTimeStamp(timeStamp);
		}
	}

	public HomePages getHomePages() {
		return homePages;
	}

	private void parseHomePagesXml(String data) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// no DOCTYPE allowed, so no external entities get resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// The data is already text: it is read as characters, whatever encoding its declaration
			// names and however that is quoted (HomePages.toXml writes encoding='UTF-8').
			Document d = builder.parse(new InputSource(new StringReader(data)));
			d.getDocumentElement().normalize();

			// This matches homePages elements at any depth, in document order, and every match
			// adds its pages to the same HomePages.
			NodeList nodes = d.getElementsByTagName("homePages");

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node1 = nodes.item(i);
				if (node1 != null && node1.getNodeType() == Node.ELEMENT_NODE) {
					Element e1 = (Element)node1;
					NodeList childNodes = e1.getChildNodes();
					// Only direct children are read here, so a default or homePage nested deeper
					// is not picked up.
					for (int j = 0; j < childNodes.getLength(); j++) {
						Node node2 = childNodes.item(j);
						if (node2 != null && node2.getNodeType() == Node.ELEMENT_NODE) {
							Element e2 = (Element)node2;
							if (e2.getNodeName().equals("default")) {
								// Going through the setter marks the default as set, so
								// getDefaultHomePage returns this value from then on.
								homePages.setDefaultHomePage(e2.getTextContent());
							} else if (e2.getNodeName().equals("homePage")) {
								List<HomePage> hps1 = homePages.getHomePages();
								HomePage hp1 = parseHomePages(e2);
								hps1.add(hp1);
								// The same list is stored again and re-sorted after every add, so
								// it stays sorted as pages arrive.
								homePages.setHomePages(hps1);
							}
						}
					}

				}
			}
		} catch (Exception e) {
			// Nothing is rethrown, so pages parsed before the error stay in homePages.
			log.error("Fail to parse home pages " + e);
		}
	}

	/**
	 * Builds one HomePage from a homePage element. A field whose element is missing keeps the
	 * value given by HomePage's no-argument constructor.
	 */
	private HomePage parseHomePages(Element e) {
		HomePage hp1 = new HomePage();
		String val = "";

		NodeList childNodes = e.getChildNodes();
		for (int l = 0; l < childNodes.getLength(); l++) {
			Node node = childNodes.item(l);
			if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
				Element e2 = (Element)node;
				String nodeName = e2.getNodeName();
				// getTextContent joins the text of all descendants, not just the element's direct
				// text.
				val = e2.getTextContent();
				if (val == null) val = "";

				if (nodeName.equals("name")) {
					hp1.setName(val);
				} else if (nodeName.equals("pageLayout")) {
					hp1.setPageLayout(val);
				} else if (nodeName.equals("database")) {
					hp1.setDatabaseName(val);
				} else if (nodeName.equals("specifiedColumnWidths")) {
					// Boolean.valueOf returns true only for "true" in any letter case, so an empty
					// or unexpected value gives false.
					hp1.setSpecifiedColumnWidths(Boolean.valueOf(val));
				} else if (nodeName.equals("adminDefined")) {
					hp1.setAdminDefined(Boolean.valueOf(val));
				} else if (nodeName.equals("firstColumnWidth")) {
					// An empty width is skipped. A non-numeric width throws NumberFormatException,
					// which ends the whole parse in parseHomePagesXml's catch.
					if (val.length() > 0) hp1.setFirstColumnWidth(Integer.parseInt(val));
				} else if (nodeName.equals("secondColumnWidth")) {
					if (val.length() > 0) hp1.setSecondColumnWidth(Integer.parseInt(val));
				} else if (nodeName.equals("reports")) {
					List<HomePageReport> hprs1 = parseHomePageReports(e2);
					hp1.setHomePageReports(hprs1);
				} else if (nodeName.equals("configFile")) {
					ConfigFile cfg1 = new ConfigFile(1, val);
					hp1.setConfigFile(cfg1);
				}
			}
		}

		return hp1;
	}

	private List<HomePageReport> parseHomePageReports(Element e) {
		List<HomePageReport> hprs1 = new ArrayList<HomePageReport>();

		NodeList childNodes = e.getChildNodes();
		for (int k = 0; k < childNodes.getLength(); k++) {
			Node node1 = childNodes.item(k);
			if (node1 != null && node1.getNodeType() == Node.ELEMENT_NODE) {
				Element e1 = (Element)node1;
				if (e1.getNodeName().equals("report")) {
					HomePageReport hpr1 = parseHomePageReport(e1);
					hprs1.add(hpr1);
				}
			}
		}

		return hprs1;
	}

	/**
	 * Example: a report element holding only a name yields dropArea "", configType 4, sortPosition
	 * 0 and expanded true.
	 */
	private HomePageReport parseHomePageReport(Element e) {
		String name = "";
		String dropArea = "";
		int sortPosition = 0;
		int configType = 4;
		boolean expanded = true;

		NodeList childNodes = e.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node node2 = childNodes.item(j);
			if (node2 != null && node2.getNodeType() == Node.ELEMENT_NODE) {
				Element e2 = (Element)node2;
				String nodeName = e2.getNodeName();
				String val = e2.getTextContent();
				if (val == null) val = "";

				if (nodeName.equals("name")) {
					name = val;
				} else if (nodeName.equals("dropArea")) {
					dropArea = val;
				} else if (nodeName.equals("configType")) {
					// The stored configType is used as written, and 4 applies only when the
					// element is missing or empty.
					if (val.length() > 0) configType = Integer.parseInt(val);
				} else if (nodeName.equals("sortPosition")) {
					if (val.length() > 0) sortPosition = Integer.parseInt(val);
				} else if (nodeName.equals("expanded")) {
					// Boolean.parseBoolean, so any non-empty text other than "true" in any case
					// sets expanded to false.
					if (val.length() > 0) expanded = Boolean.parseBoolean(val);
				}
			}
		}

		return new HomePageReport(name, dropArea, configType, sortPosition, expanded);
	}

}
