package com.ibm.rational.cm.rest.response.writer.error;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.IContentHandler;

import java.io.IOException;

/**
 * Writes error responses to the client. As an IContentHandler it also reports the content types it
 * can produce.
 */
public interface IErrorWriter extends IContentHandler {
	/**
	 * Generate an error code to the client based on the given reason.
	 * 
	 * @param restCall
	 *            Active RestCall.
	 * @param t
	 *            Error to use to generate the response.
	 * @throws IOException
	 *             If the response cannot be written.
	 */
	public abstract void sendResponse(RestCall restCall, Throwable t)
			throws IOException;

	/**
	 * Generate an error code to the client based on the given reason.
	 * 
	 * @param restCall
	 *            Active RestCall.
	 * @param message
	 *            Message to report upon returning an error.
	 * @throws IOException
	 *             If the response cannot be written.
	 */
	public abstract void sendResponse(RestCall restCall, String message)
			throws IOException;
}
