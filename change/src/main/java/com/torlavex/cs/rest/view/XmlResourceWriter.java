/*
 * Writes change requests as XML HTTP responses by driving a SAX TransformerHandler obtained from
 * prepareResponse. A single change request or link collection is framed by openOslcDocument and
 * closeOslcDocument, which declare the oslc_cm, rdf, dc and change prefixes and end them in
 * reverse order. A page of change requests becomes an Atom feed with the same prefixes plus Atom
 * as the default namespace, holding a total count, page links and one entry per request whose
 * content embeds the same ChangeRequest element. Property elements come from XmlPropertyVisitor on
 * the shared handler. RuntimeExceptions pass through, and other failures become IOException.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.AbstractXmlWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;
import com.torlavex.cs.rest.controller.QuickSearchAction;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Date;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

@Version("%full_filespec: XmlResourceWriter.java,21:java:W#1 %")
public class XmlResourceWriter extends AbstractXmlWriter implements 
        CrResourceWriter {
    
    /**
     * getContentTypes returns this array itself, so every caller shares this one instance.
     */
    private final String[] TYPES = {
            "application/xml", 
            "text/xml",
            "application/xml",
            "application/atom+xml",
            "application/x-oslc-cm-change-request+xml"
    };
    
    /**
     * The visitor writes to the same handler, so property elements land inside ChangeRequest
     * before it closes. The method serves both the single-request response and each Atom entry.
     */
    private void changeRequest(TransformerHandler th, RestCr rcr) throws SAXException {
        AttributesImpl attrs = createSingleAttribute(th, "rdf:about", rcr.getUri().toString());
        startElement(th, "http://open-services.net/xmlns/cm/1.0/", "ChangeRequest", attrs);

        XmlPropertyVisitor pv = new XmlPropertyVisitor(th);
        for( RestProperty prop : rcr.properties() ) {
            prop.acceptVisitor(pv);
        }
        
        endElement(th, "http://open-services.net/xmlns/cm/1.0/", "ChangeRequest");
    }
    
    public void sendChangeRequest(RestCall restCall, RestCr rcr) throws IOException {
        try {
            // The prefix mappings are declared before the first element and ended after the last
            // one, so they stay in scope for the whole body.
            TransformerHandler th = openOslcDocument(restCall);

            changeRequest(th, rcr);
                
            closeOslcDocument(th);
        } catch( Exception e ) {
            // Unchecked exceptions, including SAXExceptions wrapped by XmlPropertyVisitor, are
            // rethrown unchanged, and only checked ones are wrapped.
            if( e instanceof RuntimeException ) {
                throw (RuntimeException) e;
            }
            throw new IOException("Failed to convert the CR XML.", e);
        }
    }
    
    public void sendCollRef(RestCall restCall, CollRefProperty collRef) throws IOException {
        try {
            TransformerHandler th = openOslcDocument(restCall);
            // The collection accepts the visitor directly, so the collection element with its
            // links is the document's root content.
            collRef.acceptVisitor(new XmlPropertyVisitor(th));
            closeOslcDocument(th);
        } catch( Exception e ) {
            if( e instanceof RuntimeException ) {
                throw (RuntimeException) e;
            }
            throw new IOException("Failed to convert the link collection XML.", e);
        }        
    }
    
    protected void simpleElement(TransformerHandler th, String name, String content) throws SAXException {
        startElement(th, "", name);
        characters(th, content);
        endElement(th, name);
    }
    
    public void sendChangeRequests(RestCall restCall, Page<RestCr> crs) throws IOException {
        try {
            TransformerHandler th = openAtomDocument(restCall);

            // This one timestamp fills the feed's updated element and every entry's, so all of
            // them show the same time.
            Date now = new Date();

            // The array is read as previous at index 0 and next at index 1, matching the argument
            // order of startCrAtomFeed.
            String[] pageUrls = RestUrls.forPreviousNextPages(restCall, crs, "oslc_cm.pageSize");
            
            startCrAtomFeed(th, restCall, null, now, crs, pageUrls[1], pageUrls[0]);
            
            // The count is written after the feed header and before the first entry, as a child of
            // the feed element.
            simpleElement(th, "oslc_cm:totalCount", String.valueOf(crs.totalCount()));
            
            for( RestCr rcr : crs.results() ) {
                startAtomEntry(th);
                
                {
                    String title = buildTitle(rcr);
                    atomTitle(th, title);
                }
                atomLink(th, "alternate", rcr.getUri().toString());
                atomId(th, rcr.getUri().toString());
                atomUpdated(th, now);
                // Each entry's author is the productName resource string, the same value
                // atomAuthor writes for the feed.
                atomAuthor(th, PTUtility.getStringProvider().getResourceString("productName"));

                startAtomContent(th);
                
                changeRequest(th, rcr);
                
                endAtomContent(th);
                
                endAtomEntry(th);
            }
            
            // endAtomFeed also ends the default Atom prefix mapping opened in startCrAtomFeed, so
            // it must run before closeAtomDocument ends the other four.
            endAtomFeed(th);
            
            closeAtomDocument(th);
            
        } catch( Exception e ) {
            if( e instanceof RuntimeException ) {
                throw (RuntimeException) e;
            }
            throw new IOException("Failed to convert the CR XML.", e);
        }     
    }
    
    /**
     * Uses whichever property named dc:title or change:problem_synopsis comes first in property
     * order. For properties [dc:identifier, change:problem_synopsis, dc:title], the synopsis is
     * chosen. Its value is combined with the label by QuickSearchAction.formatLabel, and with
     * neither property the bare label is returned. The match is cast to AttributeProperty, so a
     * link property with either name throws ClassCastException.
     */
    static private String buildTitle(RestCr cr) {
        for( RestProperty prop : cr.properties() ) {
            String name = prop.name();
            if( name.equals("dc:title") || name.equals("change:problem_synopsis") )  {
                AttributeProperty idProp = (AttributeProperty) prop;
                return QuickSearchAction.formatLabel(cr.label(), idProp.value().toString());
            }
        }
        return cr.label();

    }

    /**
     * Differs from openOslcDocument only in the content type, application/atom+xml.
     */
    protected TransformerHandler openAtomDocument(RestCall restCall) throws IOException, SAXException,
            TransformerConfigurationException {
        TransformerHandler th = prepareResponse(restCall, "application/atom+xml");
        th.startDocument();
        th.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
        th.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        th.startPrefixMapping("dc", "http://purl.org/dc/terms/");
        th.startPrefixMapping("change", "http://jazz.net/ns/cm/1.0/change#");
        return th;
    }

    protected void closeAtomDocument(TransformerHandler th) throws SAXException {
        th.endPrefixMapping("change");
        th.endPrefixMapping("dc");
        th.endPrefixMapping("rdf");
        th.endPrefixMapping("oslc_cm");

        th.endDocument();
    }

    private TransformerHandler openOslcDocument(RestCall restCall) throws IOException, SAXException,
            TransformerConfigurationException {
        TransformerHandler th = prepareResponse(restCall, "application/xml");
        th.startDocument();
        th.startPrefixMapping("oslc_cm", "http://open-services.net/xmlns/cm/1.0/");
        th.startPrefixMapping("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
        th.startPrefixMapping("dc", "http://purl.org/dc/terms/");
        th.startPrefixMapping("change", "http://jazz.net/ns/cm/1.0/change#");
        return th;
    }

    private void closeOslcDocument(TransformerHandler th) throws SAXException {
        th.endPrefixMapping("change");
        th.endPrefixMapping("dc");
        th.endPrefixMapping("rdf");
        th.endPrefixMapping("oslc_cm");

        th.endDocument();        
    }

    public String[] getContentTypes() {
        return TYPES;
    }
    
    /**
     * The Atom namespace becomes the default prefix before the feed element starts and stays in
     * scope until endAtomFeed. The feed element carries TotalPages and Page from the page, plus
     * rel and href only when a next URL exists. Its children follow in this order: title (the
     * changeQueryAtomFeed resource string when null), id, author, next and previous links, self
     * link, then updated. The id and self link are both the request URI.
     */
    protected void startCrAtomFeed(TransformerHandler th, RestCall reqInfo, String title, Date updated, Page<RestCr> crs,
            String next, String previous) throws SAXException {
        String self = reqInfo.getRequestUri();

        th.startPrefixMapping("", "http://www.w3.org/2005/Atom");
        
        AttributesImpl attrs = new AttributesImpl();
        if( next != null ) {
            attrs.addAttribute("", "", "rel", "", "next");
            attrs.addAttribute("", "", "href", "", next);
        }
        attrs.addAttribute("", "", "TotalPages", "", String.valueOf(crs.totalPages()));
        attrs.addAttribute("", "", "Page", "", String.valueOf(crs.externalPageNumber()));
        
        startElement(th, "http://www.w3.org/2005/Atom", "feed", attrs);

        if( title == null ) {
            title = PTUtility.getSystemData().getResourceString("changeQueryAtomFeed");
        }
        atomTitle(th, title);

        atomId(th, self);
        
        atomAuthor(th, reqInfo);
        
        addPageLinks(th, next, previous);
        
        atomLink(th, "self", self);

        atomUpdated(th, updated);
    }

    protected void atomId(TransformerHandler th, String id) throws SAXException {
        startElement(th, "http://www.w3.org/2005/Atom", "id");
        characters(th, id);
        endElement(th, "http://www.w3.org/2005/Atom", "id");
    }

    protected void atomLink(TransformerHandler th, String rel, String url) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "rel", "", rel);
        attrs.addAttribute("", "", "href", "", url);

        startElement(th, "http://www.w3.org/2005/Atom", "link", attrs);
        endElement(th, "http://www.w3.org/2005/Atom", "link");
    }

    protected void atomAuthor(TransformerHandler th, RestCall reqInfo) throws SAXException {
        String name = PTUtility.getStringProvider().getResourceString("productName");
        atomAuthor(th, name);
    }
    
    protected void atomAuthor(TransformerHandler th, String author) throws SAXException {
        startElement(th, "http://www.w3.org/2005/Atom", "author");
        startElement(th, "http://www.w3.org/2005/Atom", "name");
        characters(th, author);
        endElement(th, "http://www.w3.org/2005/Atom", "name");
        endElement(th, "http://www.w3.org/2005/Atom", "author");
    }

    protected void atomUpdated(TransformerHandler th, java.util.Date updated) throws SAXException {
        startElement(th, "http://www.w3.org/2005/Atom", "updated");
        characters(th, DateUtils.toUtc(updated));
        endElement(th, "http://www.w3.org/2005/Atom", "updated");
    }

    protected void startAtomEntry(TransformerHandler th) throws SAXException {
        startElement(th, "http://www.w3.org/2005/Atom", "entry");
    }

    protected void endAtomEntry(TransformerHandler th) throws SAXException {
        endElement(th, "http://www.w3.org/2005/Atom", "entry");
    }
    
    /**
     * Each non-null URL gets its own link, with next before previous, and nothing is written when
     * both are null.
     */
    private void addPageLinks(TransformerHandler th, String next, String previous) throws SAXException {
        if (next != null || previous != null) {
            if( next != null ) {
                atomLink(th, "next", next);
            }
            if( previous != null ) {
                atomLink(th, "previous", previous);
            }
        }
    }

    protected void endAtomFeed(TransformerHandler th) throws SAXException {
        endElement(th, "http://www.w3.org/2005/Atom", "feed");
        th.endPrefixMapping("");
    }

    protected void atomTitle(TransformerHandler th, String title) throws SAXException {
        startElement(th, "http://www.w3.org/2005/Atom", "title");
        characters(th, title);
        endElement(th, "http://www.w3.org/2005/Atom", "title");
    }
    
    /**
     * The type attribute marks the content as XML, which is what changeRequest writes inside it
     * before endAtomContent closes the element.
     */
    protected void startAtomContent(TransformerHandler th) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute("", "", "type", "", "application/xml");
        startElement(th, "content", attrs);
    }

    protected void endAtomContent(TransformerHandler th) throws SAXException {
        endElement(th, "content");
    }
    
}
