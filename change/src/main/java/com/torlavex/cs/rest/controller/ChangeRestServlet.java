/*
 * Starts the change REST service by building every shared service, content reader and writer, and
 * URI handler, then registering the handlers with the controller. For each of the two API
 * versions, a RestConverter and a PropertySifter are built over the same RenameProperties table
 * and fed into the matching RestApi. Both RestApi instances are also published through
 * ServiceLocator. Handlers are constructed parent first, because each child takes its parent (or a
 * handler it depends on) as a constructor argument. Any failure during setup is rethrown as a
 * ServletException, so the container treats initialisation as failed.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.ContentHandlerRegistry;
import com.ibm.rational.oslc2.reader.XmlResourceReader;
import com.ibm.rational.oslc2.utils.Messages;
import com.ibm.team.oslc.cm.reference.writers.ReferenceJsonErrorWriter;
import com.ibm.team.oslc.cm.reference.writers.ReferenceXmlErrorWriter;
import com.ibm.team.oslc.cm.sample.rest.CrContentHandlerRegistry;
import com.ibm.team.oslc.cm.sample.rest.RestServletController;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.AtomSchemaWriter;
import com.torlavex.cs.rest.ChangeSchemaWriter;
import com.torlavex.cs.rest.JsonResourceReader;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.rest.PropertyExpander1;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.ResourceReaderRegistry;
import com.torlavex.cs.rest.RestApi1;
import com.torlavex.cs.rest.RestApi2;
import com.torlavex.cs.rest.RestConverter;
import com.torlavex.cs.rest.RestQueryUtil;
import com.torlavex.cs.rest.SynergyQueryGen;
import com.torlavex.cs.rest.view.CompactXmlWriter;
import com.torlavex.cs.rest.view.HtmlErrorWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter;
import com.torlavex.cs.rest.view.HtmlResourceWriter2;
import com.torlavex.cs.rest.view.JazzCompactWriter;
import com.torlavex.cs.rest.view.JazzCompactWriter2;
import com.torlavex.cs.rest.view.JsonResourceWriter;
import com.torlavex.cs.rest.view.XmlDatabaseCatalogWriter;
import com.torlavex.cs.rest.view.XmlResourceWriter;
import com.torlavex.cs.rest.view.XmlRoleCatalogWriter;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.webservices.QueryLookup;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;

@Version("%full_filespec: ChangeRestServlet.java,44.1.1:java:W#1 %")
public class ChangeRestServlet extends RestServletController
{
	private static final Logger log = Logger.getLogger(ChangeRestServlet.class);

	@Override
	public void init() throws ServletException
	{
		try
		{
			// The message strategy is installed before any other setup, so it is in place ahead of
			// the readers, writers and handlers that follow.
			Messages.setMessageStrategy(new ResourceStringsStrategy());

			// Version 1 and version 2 each get their own converter and sifter, and each sifter
			// uses the same rename table as its converter, paired with the expander for that
			// version.
			final RestConverter converter1 = new RestConverter(RenameProperties.V1);
			final PropertySifter sifter1 = new PropertySifter(RenameProperties.V1, new PropertyExpander1());
			final RestConverter converter2 = new RestConverter(RenameProperties.V2);
			final PropertySifter sifter2 = new PropertySifter(RenameProperties.V2, new PropertyExpander2());

			final ShapeService shapeService = new ShapeService();
			// A single query utility is shared by both RestApi instances built below.
			final RestQueryUtil queryUtil = new RestQueryUtil(new SynergyQueryGen(), PTUtility.getSystemData());
			final CommonApi commonApi = ServiceLocator.commonApi();
			final RestApi1 restApi1 = new RestApi1(queryUtil, commonApi, converter1, sifter1);
			final RestApi2 restApi2 = new RestApi2(queryUtil, commonApi, converter2, sifter2, shapeService);

			// Publishing through ServiceLocator lets code that is not handed these instances
			// directly reach the same objects.
			ServiceLocator.setRestApi1(restApi1);
			ServiceLocator.setRestApi2(restApi2);

			// These come from ServiceLocator rather than being created here, so every handler that
			// receives processService shares the located instance.
			final ProcessService processService = ServiceLocator.processService();
			final PrefilledSubmits preQueries = ServiceLocator.prefilledSubmits();

			// Two registries are filled: CrContentHandlerRegistry serves handlers such as
			// CollRefHandler (sendCollRef), and ContentHandlerRegistry serves handlers such as
			// CommentHandler (sendResponse).
			final CrContentHandlerRegistry crRegistry = CrContentHandlerRegistry.getInstance();

			// register the content writers
			crRegistry.registerResourceWriter(new XmlResourceWriter());
			crRegistry.registerResourceWriter(new JsonResourceWriter());
			crRegistry.registerResourceWriter(new HtmlResourceWriter());
			crRegistry.registerResourceWriter(new JazzCompactWriter());

			final ContentHandlerRegistry registry = ContentHandlerRegistry.getInstance();

			registry.registerResourceWriter(new HtmlResourceWriter2());
			registry.registerResourceWriter(new CompactXmlWriter());
			registry.registerResourceWriter(new JazzCompactWriter2());
			// The library XML reader is limited to these three media types.
			registry.registerResourceReader(new XmlResourceReader(Arrays.asList(new String[] { "application/rdf+xml", "application/xml", "application/x-oslc-cm-change-request+xml" })));
			// Registered into the same registry as the library-facing writers above, so its UTF-8
			// charset handling applies to responses selected from ContentHandlerRegistry.
			registry.registerResourceWriter(new CrXmlResourceWriter());

			// The XML error writer is set as the default and also registered, so it can be chosen
			// explicitly like the JSON and HTML error writers.
			final ReferenceXmlErrorWriter erWrXml = new ReferenceXmlErrorWriter();
			crRegistry.setDefaultErrorWriter(erWrXml);
			crRegistry.registerErrorWriter(erWrXml);
			crRegistry.registerErrorWriter(new ReferenceJsonErrorWriter());
			crRegistry.registerErrorWriter(new HtmlErrorWriter());

			// This registry is separate from the library registries, and both of its readers
			// convert with the version 1 converter. It is passed to DialogHandler, CrHandler1 and
			// CollRefHandler.
			final ResourceReaderRegistry readerRegistry = new ResourceReaderRegistry();
			readerRegistry.addResourceReader(new com.torlavex.cs.rest.XmlResourceReader(converter1));
			readerRegistry.addResourceReader(new JsonResourceReader(converter1));

			final XmlRoleCatalogWriter roleCatalogWriter = new XmlRoleCatalogWriter();
			final XmlDatabaseCatalogWriter dbCatalogWriter = new XmlDatabaseCatalogWriter();
			final OslcSchemaWriter oslcSchemaWriter = new OslcSchemaWriter();
			final AtomSchemaWriter atomSchemaWriter = new AtomSchemaWriter();
			final ChangeSchemaWriter changeSchemaWriter = new ChangeSchemaWriter();

			// The handler tree runs database -> role -> cr -> collref, and cr -> discussion ->
			// comment. CrHandler.findCr relies on this chain to find the CR id in a request path.
			final DatabaseHandler dbHandler = new DatabaseHandler(dbCatalogWriter, roleCatalogWriter);
			final RoleHandler roleHandler = new RoleHandler(dbHandler, roleCatalogWriter, processService);
			final DialogHandler dialogHandler = new DialogHandler(roleHandler, readerRegistry, converter2, preQueries,
							processService);
			final SchemaHandler schemaHandler = new SchemaHandler(processService, changeSchemaWriter, oslcSchemaWriter);

			final CrHandler1 crHandler1 = new CrHandler1(dialogHandler, restApi1, oslcSchemaWriter, processService,
							readerRegistry, atomSchemaWriter);

			final CrHandler2 crHandler2 = new CrHandler2(dialogHandler, processService, restApi2, converter2, sifter2);

			// CrHandler only delegates, picking crHandler1 or crHandler2 for each call.
			final CrHandler crHandler = new CrHandler(roleHandler, crHandler1, crHandler2);
			final CollRefHandler collrefHandler = new CollRefHandler(crHandler, restApi1, readerRegistry, processService);
			final QueriesHandler queriesHandler = new QueriesHandler(roleHandler, restApi1, new QueryLookup(),
							atomSchemaWriter, processService);
			final ReportsHandler reportsHandler = new ReportsHandler(roleHandler, restApi1, new QueryLookup(),
							atomSchemaWriter, processService);
			final PersonHandler personHandler = new PersonHandler(roleHandler, restApi2);
			final DiscussionHandler discussionHandler = new DiscussionHandler(crHandler, restApi2, processService);
			final CommentHandler commentHandler = new CommentHandler(discussionHandler, restApi2, processService);
			final WhoamiHandler whoamiHandler = new WhoamiHandler(roleHandler, restApi2);
			final CreationFactoryHandler creationFactoryHandler = new CreationFactoryHandler(roleHandler, converter2,
							restApi1, processService);
			final ShapeHandler shapeHandler = new ShapeHandler(roleHandler, shapeService, processService);

			// The empty path maps the service root to the database handler in addition to its
			// normal registration on the next line.
			registerHandler("", dbHandler); // special case to treat the root as
											// the db handler
			registerHandler(dbHandler);
			registerHandler(roleHandler);
			registerHandler(schemaHandler);
			registerHandler(crHandler);

			registerHandler(dialogHandler);
			registerHandler(collrefHandler);
			registerHandler(queriesHandler);
			registerHandler(reportsHandler);
			registerHandler(personHandler);
			registerHandler(discussionHandler);
			registerHandler(commentHandler);
			registerHandler(whoamiHandler);
			registerHandler(creationFactoryHandler);
			registerHandler(shapeHandler);
		}
		catch (Exception e)
		{
			log.debug(e.getMessage(), e);
			// Wrapping the exception makes the servlet container mark this servlet as failed to
			// initialise instead of serving requests with a partial setup.
			throw new ServletException(e);
		}
	}

	/**
	 * An XML writer for six XML-based media types that adds an explicit UTF-8 charset to whichever
	 * content type was selected.
	 */
	private static class CrXmlResourceWriter extends com.ibm.rational.oslc2.response.writer.XmlResourceWriter
	{
		CrXmlResourceWriter()
		{
			super(new String[] { "application/xml", "text/xml", "application/rdf+xml", "application/atom+xml",
							"application/x-oslc-disc-service-provider-catalog+xml",
							"application/x-oslc-cm-service-description+xml" });
		}

		@Override
		protected TransformerHandler prepareResponse(RestCall call, String contentType)
						throws IOException,
						TransformerConfigurationException
		{
			// For example, "application/rdf+xml" becomes "application/rdf+xml;charset=UTF-8"
			// before the library writer prepares the response.
			return super.prepareResponse(call, contentType + ";charset=UTF-8");
		}
	}
}
