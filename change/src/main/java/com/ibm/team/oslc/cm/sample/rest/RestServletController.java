/*
 * Serves as an abstract HTTP servlet base: each verb override passes the request to doRestCall
 * with its HttpMethod. doRestCall wraps the request in a RestCall and resolves a handler by
 * walking the path info through the shared RestUriHandlerRegistry. It checks authentication, then
 * sends the call to the handler's resource or collection method, depending on whether a resource
 * id was found. Failures become error responses: RestException keeps its own status, IdException
 * maps to 404, ProcessException to 409 and anything else to 500. Errors are written through
 * RestCall for OSLC V2 calls and through the content-negotiated error writer otherwise. Subclasses
 * supply init, where handlers can be registered through registerHandler.
 */
package com.ibm.team.oslc.cm.sample.rest;

import com.ibm.icu.text.MessageFormat;
import com.ibm.rational.cm.rest.controller.RestUriHandlerRegistry;
import com.ibm.rational.cm.rest.uri.URLTokenizer;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.lifecycle.ProcessException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Defines the servlet that is to be used as a base in front of an OSLC CM Service Provider
 *
 */
@SuppressWarnings("rawtypes")
public abstract class RestServletController extends HttpServlet{

	private static final long serialVersionUID = 7682212548458373199L;

    public abstract void init() throws ServletException;
    
	/**
	 * Registers into the process-wide registry singleton, so handlers are shared by every servlet
	 * that uses this registry.
	 */
	public void registerHandler( RestUriHandler uriHandler ) {
		RestUriHandlerRegistry.getInstance().registerUriHandler( uriHandler );
	}

	public void registerHandler( String contextPath, RestUriHandler uriHandler ) {
		RestUriHandlerRegistry.getInstance().registerUriHandler( contextPath, uriHandler );
	}

	
    private static final Logger log = Logger.getLogger( RestServletController.class );
	
    /**
     * The inner catch turns any failure from resolving or running the handler into an error
     * response. The outer catch only sees runtime exceptions raised outside that block, such as
     * those thrown while sending an error.
     */
    public void doRestCall(HttpServletRequest request, HttpServletResponse response, RestCall.HttpMethod httpMethod ) throws ServletException, IOException {
        
        RestCall restCall = new RestCall( request, response );
        try {
            if(log.isDebugEnabled()) {
                log.debug("OSLC REST: " + request.getMethod() + " " + restCall.getRequestUri() );
            }

            RestUriHandler handler = null;
            try {
            	handler = computeHandlers(restCall);
            	
            	// When authentication is required and credentials are invalid, nothing is
            	// dispatched and this method sends no error itself; any response is left to
            	// validCredentials.
            	if(!handler.requiresAuthentication() || handler.validCredentials(restCall)) {
            		String resourceId = restCall.getResourceIdForHandler(handler);
            		// Only the part before the first '&' is kept, e.g. "123&x=1" becomes "123".
            		if(resourceId != null && resourceId.contains("&")) {
            			resourceId = resourceId.substring(0, resourceId.indexOf("&"));
            		}
            		restCall.setRequestHandler(handler);
            		// A non-empty id routes to the resource methods, and a null or empty id routes
            		// to the collection methods. An HttpMethod other than the five handled here
            		// leads to no call at all.
            		if(resourceId != null && resourceId.length() != 0) {
            			if(httpMethod == RestCall.HttpMethod.GET) {
            				handler.doGetResource(restCall, resourceId);
            			} else if(httpMethod == RestCall.HttpMethod.POST) {
            				handler.doPostResource(restCall, resourceId);
            			} else if(httpMethod == RestCall.HttpMethod.PUT) {
            				handler.doPutResource(restCall, resourceId);
            			} else if(httpMethod == RestCall.HttpMethod.DELETE) {
            				handler.doDeleteResource(restCall, resourceId);
            			} else if(httpMethod == RestCall.HttpMethod.HEAD) {
            				handler.doHeadResource(restCall, resourceId);
            			}
            		} else {
            			if(httpMethod == RestCall.HttpMethod.GET) {
            				handler.doGetCollection(restCall);
            			} else if(httpMethod == RestCall.HttpMethod.POST) {
            				handler.doPostCollection(restCall);
            			} else if(httpMethod == RestCall.HttpMethod.PUT) {
            				handler.doPutCollection(restCall);
            			} else if(httpMethod == RestCall.HttpMethod.DELETE) {
            				handler.doDeleteCollection(restCall);
            			} else if(httpMethod == RestCall.HttpMethod.HEAD) {
            				handler.doHeadCollection(restCall);
            			}
            		}

            	}
            }
            catch(Exception e){
            	// RestException is tested first so that its own status and alternate URL reach the
            	// client; the other known types get fixed codes.
            	if(e instanceof RestException) {
            		log.debug(e.getMessage(), e);
                    sendError(restCall, (RestException)e);
            	} else if(e instanceof IdException) {
            		log.debug(e.getMessage(), e);
                    sendError(restCall, 404, e.getMessage());
            	} else if(e instanceof ProcessException) {
            		log.debug(e.getMessage(), e);
                    sendError(restCall, 409, e.getMessage());
            	} else {
            		// Both branches answer 500; ChangeRuntimeException is only logged at debug
            		// level, while unexpected exceptions are logged as errors.
            		if(!(e instanceof ChangeRuntimeException)) {
            			log.error(e.getMessage(), e);
            		} else {
            			log.debug(e.getMessage(), e);
            		}
                    sendError(restCall, 500, e.getMessage());
            	}
            }
            
        } catch (RuntimeException e) {
            String msg = e.getMessage();
            // Falls back to the class name only for the log line; the error body still receives
            // getMessage, which may be null.
            if(msg == null) msg = e.getClass().toString();
            log.error( msg, e );
            sendError(restCall, 500, e.getMessage());
        }
        
    }

    /**
     * For V2 calls RestCall produces the error itself. Otherwise the status is set first because
     * the error writers read call.getStatus() into their body. An IllegalStateException, which the
     * servlet API raises for example once the response is committed, is logged and swallowed.
     */
    private void sendError(RestCall restCall, int statusCode, String message) throws IOException {
        try{
            if(restCall.getVersion() == RestCall.OslcVersion.V2){
                restCall.sendError(statusCode, message);
            }
            else{
                restCall.setStatus(statusCode);
                CrContentHandlerRegistry.getInstance().getErrorWriter(restCall).sendResponse(restCall, message);
            }
        }
        catch(IllegalStateException e){
            String msg = e.getMessage();
            if(msg == null) msg = e.getClass().toString();
            log.error( msg, e );
        }
    }
    
    /**
     * Same flow as the status-code variant, but the status comes from the exception, and the
     * writer receives the exception so it can add an alternate URL.
     */
    private void sendError(RestCall restCall, RestException exception) throws IOException {
        try{
            if(restCall.getVersion() == RestCall.OslcVersion.V2){
                restCall.sendError(exception);
            }
            else{
                restCall.setStatus(exception.getStatus());
                CrContentHandlerRegistry.getInstance().getErrorWriter(restCall).sendResponse(restCall, exception);
            }
        }
        catch(IllegalStateException e){
            String msg = e.getMessage();
            if(msg == null) msg = e.getClass().toString();
            log.error( msg, e );
        }
    }
    
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doRestCall( request, response, RestCall.HttpMethod.GET );
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doRestCall( request, response, RestCall.HttpMethod.POST );
	}

	@Override
	protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doRestCall( request, response, RestCall.HttpMethod.PUT );
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doRestCall( request, response, RestCall.HttpMethod.DELETE );
	}

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doRestCall( request, response, RestCall.HttpMethod.HEAD );
	}
	
    /**
     * Compute the handler responsible for the request.
     * Pops the path to extract the context, then it computes the tree of handlers needed until
     * it reaches a handler able to process the discovered resource id
     * 
     * @param call the current call to process
     * @return the handler responsible for the request
     * @throws RestException whenever no handler is returned
     */
    protected RestUriHandler computeHandlers(RestCall call) throws RestException{
        HttpServletRequest request = call.getServletRequest();
        // The path info, not the query string, feeds the tokenizer; its first token names the root
        // context.
        String queryString = request.getPathInfo();
        
        URLTokenizer tokenizer = new URLTokenizer(queryString);
        String currentContext = tokenizer.nextToken();
        
        RestUriHandler rootHandler = RestUriHandlerRegistry.getInstance().getUriHandler(currentContext);
        // An unknown context becomes a 400 response with the message "No Handler: <context>".
        if(rootHandler == null){
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, MessageFormat.format("No Handler: {0}", new String[]{currentContext}));
        }
        return determineHandlerTree(call, rootHandler, tokenizer);
    }
	
    /**
     * loop through the elements of the uri to determine the lead handler
     * @param parentHandler the starting handler
     * @param tokenizer the Uri parser
     * @return the handler that is responsible for processing the current resource id
     */
    protected RestUriHandler determineHandlerTree(RestCall call, RestUriHandler parentHandler, URLTokenizer tokenizer){
        
        // Each level takes one token as the resource id for the current handler and peeks at the
        // next token as a possible sub-context name. For example, with tokens "1", "b", "2" and a
        // sub-handler registered under "b", "1" is recorded for the parent. "b" is then consumed
        // and the walk recurses, so "2" is recorded for the sub-handler, which is returned. No
        // token left means the handler is returned with a null id, which doRestCall treats as a
        // collection request.
        String sub = tokenizer.nextToken();
        if(sub == null){
            call.setResourceIdForHandler(null, parentHandler);
            return parentHandler;
        }
        else{
            String peek = tokenizer.peekNextToken();
            RestUriHandler h = null;
            if(peek != null)
               h = parentHandler.getSubContextHandler(peek);
            
            if(h == null){
                // no sub handler: the rest of the path is the resource id
                if(peek != null)
                    sub = tokenizer.getStringRemainder();

                call.setResourceIdForHandler(sub, parentHandler);
                return parentHandler;
            }
            else{
                call.setResourceIdForHandler(sub, parentHandler);
                // The peeked token names the sub-handler and must be consumed here, or the
                // recursive call would read it as the next resource id.
                tokenizer.nextToken(); // consume the peeked token
                return determineHandlerTree(call, h, tokenizer);
            }
        }
    }

    
    protected void addStandardHeaders(HttpServletResponse response) {
    	// addHeader appends rather than replaces, so calling this twice on one response yields two
    	// OSLC header values.
    	response.addHeader( "OSLC", "1.0" );
    }

}
