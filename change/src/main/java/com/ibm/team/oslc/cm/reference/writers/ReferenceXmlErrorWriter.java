/*
 * Streams an XML error document through a SAX TransformerHandler obtained from the base class. The
 * document has an Error root in the open-services CM 1.0 default namespace, with message and
 * statusCode children and an optional url child. Element start and end calls must stay mirrored
 * for the output to be well formed. Any exception while writing is logged and swallowed, so
 * callers never see a failure from the body itself. supports always returns true, so negotiation
 * never rejects this writer on request grounds.
 */
package com.ibm.team.oslc.cm.reference.writers;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;

import java.io.IOException;
import java.net.URI;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reference implementation of an XML Error writer
 *
 */
public class ReferenceXmlErrorWriter extends AbstractXmlWriter implements IErrorWriter {

	protected static Log log = LogFactory.getLog( ReferenceXmlErrorWriter.class );

	/**
	 * Shared with the JSON writer: yields the alternate URI as a string only for a RestException
	 * whose getAltUrl is non-null, and null in every other case.
	 */
	static String getAltUrl(Throwable e) {
		URI altUrlURI = null;
		if(e instanceof RestException) 
			altUrlURI = ((RestException)e).getAltUrl();
		String url = null;
		if(altUrlURI != null) {
			url = altUrlURI.toString();
		}
		return url;
	}
	
	@Override
	public void sendResponse(RestCall call, Throwable e) throws IOException {
		String url = getAltUrl(e);
		
		try {
			// The response content type is fixed to application/xml, whatever the client asked
			// for.
			TransformerHandler handler = prepareResponse(call, "application/xml");
			
			handler.startDocument();					
			handler.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
			handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
			
			// Children are emitted in a fixed order: message, then statusCode, then url only when
			// one exists.
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "Error");
			
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "message");
			characters(handler, e.getLocalizedMessage());
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "message");
			
			startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "statusCode");
			// Written as decimal text taken from the call's current status, e.g. 409 becomes
			// "409", so the status must be set before this call.
			characters(handler, call.getStatus() + "");
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "statusCode");
			
			if (url != null) {
				// The url element carries rel="alternate" to mark it as an alternate location for
				// the resource.
				startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url",
						createSingleAttribute(handler, "rel", "alternate"));
				characters(handler, url);
				endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "url");
			}
			
			endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "Error");
			handler.endPrefixMapping("");
			handler.endPrefixMapping("rdf");
			handler.endDocument();
			handler.endPrefixMapping("oslc_cm");

		} catch (Exception e1) {
			// Logs the original error's message with the writing failure attached; the method then
			// returns normally, so the client may receive a partial or empty body.
			log.error( "Could not return error message\n" + e.getLocalizedMessage(), e1 );
		}

    }
    /* (non-Javadoc)
     * @see com.ibm.rational.cm.rest.response.writer.error.IErrorWriter#sendResponse(com.ibm.rational.oslc2.controller.RestCall, java.lang.String)
     */
	public void sendResponse(RestCall call, String message) throws IOException{

        try {
            TransformerHandler handler = prepareResponse(call, "application/xml");
            
            handler.startDocument();                    
            handler.startPrefixMapping("", "http://open-services.net/xmlns/cm/1.0/");
            handler.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
            
            startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "Error");
            
            startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "message");
            // The message is written as given; this overload has no exception, so there is never a
            // url element.
            characters(handler, message);
            endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "message");
            
            startElement(handler, "http://open-services.net/xmlns/cm/1.0/", "statusCode");
            characters(handler, call.getStatus() + "");
            endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "statusCode");
            
            endElement(handler, "http://open-services.net/xmlns/cm/1.0/", "Error");
            handler.endPrefixMapping("");
            handler.endPrefixMapping("rdf");
            handler.endDocument();
            handler.endPrefixMapping("oslc_cm");

        } catch (Exception e1) {
            log.error( "Could not return error message\n" + message, e1 );
        }
	}

	/**
	 * Accepting every request means this writer wins whenever its content type is reached in the
	 * candidate list.
	 */
	public boolean supports(RestCall request) throws RestException {
		return true;
	}

}
