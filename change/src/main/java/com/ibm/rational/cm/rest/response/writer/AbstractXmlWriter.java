package com.ibm.rational.cm.rest.response.writer;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.IContentHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base for writers that stream XML through a SAX TransformerHandler straight into the servlet
 * output stream. The helpers use an empty namespace and empty local names unless given one.
 */
public abstract class AbstractXmlWriter implements IContentHandler {

  public final static String[]       MIME_TYPES                  = new String[] { "application/xml", "text/xml", "application/atom+xml",
          "application/x-oslc-cm-change-request+xml", "application/x-oslc-cm-service-description+xml",
          "application/x-oslc-disc-service-provider-catalog+xml" };
  /**
   * One factory is shared by all writers; each response gets its own handler from it.
   */
  private final static SAXTransformerFactory TRANSFORMER_FACTORY = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

  /**
   * Shared by every writer instance, so attributes must never be added to it.
   */
  protected final static AttributesImpl     NO_ATTRIBUTES               = new AttributesImpl();

  protected Log                             log                         = LogFactory.getLog(AbstractXmlWriter.class);

  /**
   * Utility method to set the content type and obtain a TransformHandler.
   * 
   * @param restCall
   *            RestCall
   * @param mimeType
   *            mime type to set for the servlet response
   * @return TransformerHandler
   * @throws IOException
   *             when unable to retrieve the servlet output stream.
   * @throws TransformerConfigurationException
   */
  protected TransformerHandler prepareResponse(RestCall restCall, String mimeType) throws IOException, TransformerConfigurationException {
    // Set before the output stream is obtained and written to, as headers can't change once the
    // response is committed.
    restCall.getServletResponse().setContentType(mimeType);
    StreamResult streamResult = new StreamResult(restCall.getServletResponse().getOutputStream());
    TransformerHandler handler = getTransformerHandler(restCall);
    Transformer transformer = handler.getTransformer();
    // Both declares UTF-8 in the XML output and encodes the bytes that way.
    transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    // The result is attached before the handler is returned. Nothing is written yet, and callers
    // must send startDocument and endDocument themselves.
    handler.setResult(streamResult);
    return handler;
  }

  /**
   * Get the TransformHandler for the given rest call
   * 
   * @param restCall
   *            RestCall to obtain the handler for.
   * @return TransformerHandler
   */
  protected TransformerHandler getTransformerHandler(RestCall restCall) throws TransformerConfigurationException {
    // Subclasses can override this to build a handler for the call; this default ignores restCall.
    synchronized (TRANSFORMER_FACTORY) {
      return TRANSFORMER_FACTORY.newTransformerHandler();
    }
  }

  /**
   * Write the start of an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param qName
   *            Qualified name to write
   * @param attrs
   *            attributes (may be null)
   * @throws SAXException
   *             when unable to write the element
   * @see TransformerHandler#startElement(String, String, String, Attributes)
   */
  protected void startElement(TransformerHandler transformerHandler, String qName, Attributes attrs) throws SAXException {
    // Uses the empty namespace.
    startElement(transformerHandler, "", qName, attrs);
  }

  /**
   * Write the start of an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param namespace
   *            Namespace in which to add the element.
   * @param qName
   *            Qualified name to write
   * @throws SAXException
   *             when unable to write the element
   * @see TransformerHandler#startElement(String, String, String, Attributes)
   */
  protected void startElement(TransformerHandler transformerHandler, String namespace, String qName) throws SAXException {
    startElement(transformerHandler, namespace, qName, NO_ATTRIBUTES);
  }

  /**
   * Write the start of an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param namespace
   *            Namespace in which to add the element.
   * @param qName
   *            Qualified name to write
   * @param attrs
   *            attributes (may be null)
   * @throws SAXException
   *             when unable to write the element
   * @see TransformerHandler#startElement(String, String, String, Attributes)
   */
  protected void startElement(TransformerHandler transformerHandler, String namespace, String qName, Attributes attrs) throws SAXException {
    // The local name is always empty; qName carries any prefix, see prefix(...).
    startElement(transformerHandler, namespace, "", qName, attrs);
  }

  /**
   * Write the start of an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param namespace
   *            Namespace in which to add the element.
   * @param localName
   *            Local name of the element
   * @param qName
   *            Qualified name to write
   * @param attrs
   *            attributes (may be null)
   * @throws SAXException
   *             when unable to write the element
   * @see TransformerHandler#startElement(String, String, String, Attributes)
   */
  private void startElement(TransformerHandler transformerHandler, String namespace, String localName, String qName, Attributes attrs)
    throws SAXException {
    transformerHandler.startElement(namespace, localName, qName, attrs);

  }

  /**
   * End an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param namespace
   *            Namespace in which to add the element.
   * @param qName
   *            Qualified name to write
   * @throws SAXException
   *             when unable to write the element.
   * @see TransformerHandler#endElement(String, String, String)
   */
  protected void endElement(TransformerHandler transformerHandler, String namespace, String qName) throws SAXException {
    // Must be given the same namespace and qName as the matching startElement.
    transformerHandler.endElement(namespace, "", qName);
  }

  /**
   * End an element.
   * 
   * @param transformerHandler
   *            TransformHandler to use
   * @param qName
   *            Qualified name to write
   * @throws SAXException
   *             when unable to write the element.
   * @see TransformerHandler#endElement(String, String, String)
   */
  protected void endElement(TransformerHandler transformerHandler, String qName) throws SAXException {
    endElement(transformerHandler, "", qName);
  }

  /**
   * Utility method to convert a prefix and name in to the appropriate name to
   * use for an attribute.
   * 
   * @param prefix
   *            Prefix to use (may be null)
   * @param name
   *            Name to use
   * @return String
   */
  protected String prefix(String prefix, String name) {
    String retVal;

    // e.g. prefix("dc", "title") gives "dc:title"; a null or "" prefix returns the name unchanged.
    if (prefix == null || prefix.equals("")) {
      retVal = name;
    } else {
      StringBuffer buffer = new StringBuffer();

      buffer.append(prefix);
      buffer.append(':');
      buffer.append(name);

      retVal = buffer.toString();
    }

    return retVal;
  }

  /**
   * Get the content types supported by the writer.
   * 
   * @return String[]
   */
  @Override
  public String[] getContentTypes() {
    return MIME_TYPES;
  }

  /**
   * Fail with an Exception.
   * 
   * @param restCall
   *            RestCall to fail on.
   * @param exception
   *            Exception to fail with.
   * @throws IOException
   *             when unable to send the error.
   */
  protected void fail(RestCall restCall, Exception exception) throws IOException {
    // Logs the full stack trace, but the client sees only the localized message with status 500.
    log.error(exception.getMessage(), exception);
    // sendError throws IllegalStateException once the response is committed, so call this before
    // any XML is written.
    restCall.getServletResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getLocalizedMessage());
  }

  /**
   * Write element content to the TransformHandler.
   * 
   * @param transformerHandler
   *            TransformHandler to write to
   * @param content
   *            the content to write.
   * @throws SAXException
   *             on failure.
   * @see TransformerHandler#characters(char[], int, int)
   */
  protected void characters(TransformerHandler transformerHandler, String content) throws SAXException {
    // Null content writes nothing; empty content writes zero characters.
    if (content != null) {
      transformerHandler.characters(content.toCharArray(), 0, content.length());
    }
  }

  /**
   * Build an attribute for the given pair.
   * 
   * @param transformerHandler
   *            TransformHandler use do use for generating the attributes.
   * @param name
   *            Name of the attribute [not blank or null]
   * @param value
   *            Value of the attribute [not blank or null]
   * @return Attributes
   * @see #createAttributes(TransformerHandler, Map)
   */
  protected AttributesImpl createSingleAttribute(TransformerHandler transformerHandler, String name, String value) {
    return createAttributes(transformerHandler, Collections.singletonMap(name, value));
  }

  /**
   * Build attributes for the given name / value pairs.
   * 
   * @param transformerHandler
   *            TrasnformHandler to use for generating the attributes.
   * @param values
   *            Values to convert into attributes. Names and values must not be
   *            blank or null.
   * @return Attributes
   */
  protected AttributesImpl createAttributes(TransformerHandler transformerHandler, Map<String, String> values) {
    AttributesImpl retVal = new AttributesImpl();
    for (String key : values.keySet()) {
      // Namespace URI, local name and type are left empty. Attribute order follows the map's
      // iteration order.
      retVal.addAttribute("", "", key, "", values.get(key));
    }

    return retVal;
  }

  @Override
  public boolean supports(RestCall call) throws RestException {
	// Never declines a call.
	return true;
  }

}
