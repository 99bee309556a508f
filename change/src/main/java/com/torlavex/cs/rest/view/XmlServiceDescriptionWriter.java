/*
 * Streams an XML service description for one database and project area as SAX events into a
 * handler obtained for the response. sendResponse opens the document and the ServiceDescriptor
 * root, writes the header and then the change-requests block, and closes them. Each helper emits
 * one self-contained element, so the order of calls fixes the element order in the output. Titles
 * and labels come from resource strings, URLs come from RestUrls keyed by database and project
 * area, and creation dialogs come from the submit states of the process held in processService.
 * Failures are handed to fail rather than thrown.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.controller.OslcCmService;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlServiceDescriptionWriter.java,20:java:W#1 %")
public class XmlServiceDescriptionWriter extends AbstractXmlWriter {
	/**
	 * Provider version, written on both the changeRequests element and the dc:contributor element.
	 */
	private static final String CHANGE_SERVICE_PROVIDER_VERSION = "1.0";

	/**
	 * Sent as the rdf:resource attribute of dc:contributor in the header.
	 */
	private static final String CHANGE_WEBSITE = "http://www.ibm.com/software/awdtools/change/";

	/**
	 * Written as the dc:identifier text inside dc:contributor.
	 */
	private static final String CHANGE_SERVICE_ID = "com.ibm.rational.cm.change";

	/**
	 * Source of the lifecycle process, read on every response, so the creation dialogs follow the
	 * submit states current at that call.
	 */
	private final ProcessService processService;

	public XmlServiceDescriptionWriter(ProcessService processService) {
		this.processService = processService;
	}

	public void sendResponse(RestCall restCall, String xAll, String database, String projectArea) throws IOException {
		try {
			// Obtains the handler for this call's response, passing the service-description media
			// type.
			TransformerHandler handler = prepareResponse(restCall, "application/x-oslc-cm-service-description+xml");
			handler.startDocument();
			// The prefix mappings must precede the root startElement so that the default, dc and
			// rdf namespaces are in scope for every element below, including the rdf:about
			// attribute on the root.
			handler.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
			handler.startPrefixMapping("dc", "http://purl.org/dc/terms/");
			handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "ServiceDescriptor", createSingleAttribute(handler, "rdf:about", restCall.getBaseRequestURI()));

			writeServiceDescriptionHeader(handler, database, projectArea);

			writeChangeRequestsDescription(handler, xAll, database, projectArea);

			endElement(handler, "ServiceDescriptor");
			handler.endDocument();
		} catch (Exception e) {
			fail(restCall, e);
		}
	}

	private void writeChangeRequestsDescription(TransformerHandler handler, String xAll, String database, String projectArea) throws SAXException, IOException {
		// HashMap keeps no attribute order, and XML does not need one.
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("version", CHANGE_SERVICE_PROVIDER_VERSION);
		attributes.put("domain", "CM");
		// The children follow in a fixed order: home, simple query, creation dialogs, selection
		// dialog, factory, saved queries, saved reports.
		startElement(handler, "changeRequests", createAttributes(handler, attributes));
		{
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "home");
			{
				startElement(handler, "http://purl.org/dc/terms/", "dc:title");
				// Unlike most titles here, the home title is read from the string provider rather
				// than from system data.
				characters(handler, PTUtility.getStringProvider().getResourceString("Problem_Identifier_Plural"));
				endElement(handler, "http://purl.org/dc/terms/", "dc:title");

				startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
				characters(handler, PTUtility.getBaseUrl());
				endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			}
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "home");

			writeSimpleQuery(handler, database, projectArea);

			writeAllCreationDialogs(handler, xAll, database, projectArea);

			writeSelectionDialog(handler, database, projectArea);

			writeFactory(handler, database, projectArea);

			writeSavedQueries(handler, database, projectArea);

			writeSavedReports(handler, database, projectArea);
		}
		endElement(handler, "changeRequests");
	}

	private void writeSavedQueries(TransformerHandler handler, String database, String projectArea) throws SAXException {
		// Saved queries use a different namespace from the other change-request children, and the
		// url points at the top query folder for this database and project area.
		startElement(handler, "http://jazz.net/ns/cm/1.0/change#", "queries");
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, PTUtility.getSystemData().getResourceString("savedQueriesDescription"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			characters(handler, RestUrls.forTopQueryFolder(database, projectArea).toString());
			endElement(handler, "url");
		}
		endElement(handler, "queries");
	}

	private void writeSavedReports(TransformerHandler handler, String database, String projectArea) throws SAXException {
		// Same shape as writeSavedQueries, but pointing at the top report folder.
		startElement(handler, "http://jazz.net/ns/cm/1.0/change#", "reports");
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, PTUtility.getSystemData().getResourceString("savedReportsDescription"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			characters(handler, RestUrls.forTopReportFolder(database, projectArea).toString());
			endElement(handler, "url");
		}
		endElement(handler, "reports");
	}

	private void writeAllCreationDialogs(TransformerHandler handler, String xAll, String database, String projectArea) throws SAXException {
		// The process is fetched once per call, so the state list and the transitions looked up
		// below come from the same process.
		CrProcess process = processService.getProcess();
		List<String> submitStates = process.getAllSubmitStates();
		// With no submit states, no creationDialog is written and the default-state lookup is
		// skipped.
		if (!submitStates.isEmpty()) {
			// xAll is passed through to pick the default, and only the state equal to it gets
			// default="true". With states entered and assigned and a default of entered, two
			// dialogs are written and only the first is marked; if the result matches no state, or
			// is null, none is marked.
			String defaultSubmit = OslcCmService.getDefaultSubmitState(xAll, submitStates, process);
			for (String state : submitStates) {
				writeCreationDialog(handler, database, projectArea, process.getTransitionForSubmit(state), state.equals(defaultSubmit));
			}
		}
	}

	private void writeCreationDialog(TransformerHandler handler, String database, String projectArea, Transition transition, boolean isDefault) throws SAXException {
		// Every creation dialog gets a 720 by 650 pixel size hint.
		AttributesImpl attrs = createAttributes(handler, Generic.hashMap("hintWidth", "720px", "hintHeight", "650px"));
		if (isDefault) {
			// Added only for the default dialog, so it cannot go in the shared map above.
			attrs.addAttribute(null, null, "default", null, "true");
		}
		startElement(handler, "creationDialog", attrs);
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, transition.getDescription());
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");

			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
			characters(handler, transition.getLabel());
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");

			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			// The dialog URL is keyed by the transition name, while the title and label come from
			// the transition's description and label.
			characters(handler, RestUrls.forSubmitDialog(database, projectArea, transition.getName()).toString());
			endElement(handler, "url");
		}
		endElement(handler, "creationDialog");
	}

	private void writeSelectionDialog(TransformerHandler handler, String database, String projectArea) throws SAXException {
		// The selection dialog is always marked default, with a 600 by 550 pixel size hint.
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "selectionDialog", createAttributes(handler, Generic.hashMap("hintWidth", "600px", "hintHeight", "550px", "default", "true")));
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, PTUtility.getSystemData().getResourceString("selectDialogTitle"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");

			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");
			// Uses the same key as the title, but reads it from the string provider rather than
			// from system data.
			characters(handler, PTUtility.getStringProvider().getResourceString("selectDialogTitle"));
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "label");

			startElement(handler, "http://purl.org/dc/terms/", "dc:description");
			characters(handler, PTUtility.getSystemData().getResourceString("selectDialogDescription"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:description");

			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			characters(handler, RestUrls.forSelectDialog(database, projectArea).toString());
			endElement(handler, "url");
		}
		endElement(handler, "selectionDialog");
	}

	private void writeSimpleQuery(TransformerHandler handler, String database, String projectArea) throws SAXException {
		// An empty AttributesImpl writes the element with no attributes.
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "simpleQuery", new AttributesImpl());
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, PTUtility.getSystemData().getResourceString("simpleQueryTitle"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			characters(handler, RestUrls.forCrQuery(database, projectArea).toString());
			endElement(handler, "url");
		}
		endElement(handler, "simpleQuery");
	}

	private void writeFactory(TransformerHandler handler, String database, String projectArea) throws SAXException {
		// The factory is marked default and uses the same CR query URL as writeSimpleQuery, so
		// creation and query share one endpoint.
		startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "factory", createSingleAttribute(handler, "default", "true"));
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			characters(handler, PTUtility.getSystemData().getResourceString("unattendedCreationTitle"));
			endElement(handler, "http://purl.org/dc/terms/", "dc:title");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			characters(handler, RestUrls.forCrQuery(database, projectArea).toString());
			endElement(handler, "url");
		}
		endElement(handler, "factory");
	}

	private void writeServiceDescriptionHeader(TransformerHandler handler, String database, String projectArea) throws SAXException {
		startElement(handler, "http://purl.org/dc/terms/", "dc:title");
		characters(handler, PTUtility.getSystemData().getResourceString("serviceDescriptionTitle"));
		endElement(handler, "dc:title");
		startElement(handler, "http://purl.org/dc/terms/", "dc:description");
		// The description is the resource string filled with the database and the project area, in
		// that argument order.
		characters(handler, PTUtility.getSystemData().getResourceString("serviceDescriptionDatabaseXRoleX", database, projectArea));
		endElement(handler, "dc:description");
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("version", CHANGE_SERVICE_PROVIDER_VERSION);
		attrs.put("rdf:resource", CHANGE_WEBSITE);
		// The contributor carries the same version constant plus an rdf:resource attribute
		// pointing at the product website.
		startElement(handler, "dc:contributor", createAttributes(handler, attrs));
		{
			startElement(handler, "http://purl.org/dc/terms/", "dc:title");
			{
				characters(handler, PTUtility.getStringProvider().getResourceString("productName"));
			}
			endElement(handler, "dc:title");
			startElement(handler, "http://purl.org/dc/terms/", "dc:identifier");
			{
				characters(handler, CHANGE_SERVICE_ID);
			}
			endElement(handler, "http://purl.org/dc/terms/", "dc:identifier");
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "icon");
			{
				// The icon file name is appended directly to the getTrapeze value, with no
				// separator added here.
				characters(handler, PTUtility.getTrapeze() + "RationalChange.ico");
			}
			endElement(handler, "icon");
		}
		endElement(handler, "http://purl.org/dc/terms/", "dc:contributor");
	}

}
