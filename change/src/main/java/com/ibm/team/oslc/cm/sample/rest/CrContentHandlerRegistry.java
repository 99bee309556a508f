/*
 * Keeps one shared registry that maps media-type strings to request readers, resource writers and
 * error writers. Registering a handler stores it under each of its content types, and a later
 * registration for the same type replaces the earlier one. A lookup first builds an ordered list
 * of candidate types, either from the rcm.contentType request parameter or by expanding the Accept
 * ranges. It then returns the handler for the first candidate that is registered and whose
 * supports(request) is true, and otherwise throws NotAcceptableException. Error-writer lookups
 * catch that failure and fall back to a default writer.
 */
package com.ibm.team.oslc.cm.sample.rest;

import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.NotAcceptableException;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.IContentHandler;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.torlavex.cs.rest.view.CrResourceWriter;
import com.torlavex.cs.util.Generic;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CrContentHandlerRegistry<R extends IContentHandler> {
    
    private static final String ALL_MEDIA_TYPES = "*/*";
    private static final String ANY_TEXT_MEDIA = "text/*";
    private static final String ANY_APPLICATION_MEDIA = "application/*";

    /**
     * Created eagerly as a raw type, and getInstance casts it to whatever R the caller names, so
     * every caller must agree on the reader type.
     */
    private static CrContentHandlerRegistry instance = new CrContentHandlerRegistry(); 
    
    @SuppressWarnings("unchecked")
    public static <R extends IContentHandler> CrContentHandlerRegistry<R> getInstance() {
        return (CrContentHandlerRegistry<R>)instance;
    }
    
    protected CrContentHandlerRegistry() {
    }
    
    private final Map<String, CrResourceWriter> resourceWriters = Generic.hashMap();
    private final Map<String, IErrorWriter> errorWriters = Generic.hashMap();
    private final Map<String, R> resourceReaders = Generic.hashMap();
    /**
     * Stays null until setDefaultErrorWriter is called; until then getErrorWriter returns null
     * whenever negotiation fails.
     */
    private IErrorWriter fDefaultErrorWriter;
    
    public  void registerResourceReader(R contentHandler){
        String[] contentTypes = contentHandler.getContentTypes();
        // A reader declaring several types is stored once per type; a type already taken is
        // overwritten.
        for(String type : contentTypes)
            resourceReaders.put(type, contentHandler);
    }
    
    public  void registerResourceWriter(CrResourceWriter writer){
        String[] contentTypes = writer.getContentTypes();
        for(String type : contentTypes)
            resourceWriters.put(type, writer);
    }

    public  void registerErrorWriter(IErrorWriter writer){
        String[] contentTypes = writer.getContentTypes();
        for(String type : contentTypes){
           errorWriters.put(type, writer);
        }
    }
    
    /**
     * Never throws: any RestException from negotiation, including no matching type, yields the
     * default writer instead.
     */
    public IErrorWriter getErrorWriter(RestCall request){
        try{
            return negotiateContentType(request, errorWriters);
        }
        catch(RestException e){
            return fDefaultErrorWriter;
        }
    }
    
    
    public CrResourceWriter getResourceWriter(RestCall request) throws NotAcceptableException, RestException{
        return negotiateContentType(request, resourceWriters);
    }

    public R getResourceReader(RestCall request) throws NotAcceptableException, RestException{
        return negotiateContentType(request, resourceReaders);
    }

    
    public void setDefaultErrorWriter(IErrorWriter defaultWriter) {
        fDefaultErrorWriter = defaultWriter;
    }
    
    
    /**
     * @param call
     * @param type
     * @return true if at least one of the accepted content types matches type
     */
    public boolean canAccept(RestCall call, String type) {
        List<String> acceptedContentTypesHierarchy = computeAcceptedContentTypeHierarchy(call);
        return acceptedContentTypesHierarchy
                .contains(type);
    }
    
    /**
     * Returns the first candidate type in list order that has a registered handler accepting the
     * request. Types with no handler, or whose handler's supports returns false, are skipped, and
     * exhausting the list throws NotAcceptableException.
     */
    private String lookupContentType(RestCall request, Map<String, ? extends IContentHandler> support) throws NotAcceptableException, RestException{
        
        List<String> hierarchyList = computeAcceptedContentTypeHierarchy(request);
        
        for(String type :  hierarchyList){
            IContentHandler h = support.get(type);
            if(h != null){
                if(h.supports(request)){
                    return type;
                }
            }
        }
        throw new NotAcceptableException(request);
    }    
    
    private List<String> computeAcceptedContentTypeHierarchy(RestCall request){
        List<String> hierarchyList = new Vector<String>();
        // When present, the parameter replaces the Accept header completely and becomes the only
        // candidate, so a value with no handler fails negotiation.
        String override = request.getServletRequest().getParameter("rcm.contentType");
        if(override != null){
            hierarchyList.add(override);
        }
        else{
            MediaRange[] ranges = request.getAcceptedContentTypes();
            
            // With no Accept ranges, application/xml is the sole candidate.
            if(ranges == null){
                hierarchyList.add("application/xml");
            }
            
            else{
                for(MediaRange mediaRange : ranges){
                    String mediaType = mediaRange.getType();
                    if(mediaType.equals(ALL_MEDIA_TYPES) || mediaType.equals("text/*")){
                        hierarchyList.add("text/html");
                        hierarchyList.add("application/xml");
                        hierarchyList.add("application/json");
                    }
                    else if(mediaType.equals(ANY_APPLICATION_MEDIA)){
                        hierarchyList.add("application/xml");
                        hierarchyList.add("application/json");
                    }
                    else{
                        hierarchyList.add(mediaType);
                    }
                }
            }
        }
        return hierarchyList;
    }
    
    /**
     * The returned handler is never null, because lookupContentType only returns a key whose
     * handler was non-null.
     */
    protected <T extends IContentHandler> T negotiateContentType(RestCall request, Map<String, T> support) throws NotAcceptableException, RestException {
        String type = lookupContentType(request, support);
        return support.get(type);
    }

}
