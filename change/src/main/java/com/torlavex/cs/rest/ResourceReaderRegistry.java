/*
 * Keeps a lookup from content type to the reader that parses request bodies of that type.
 * addResourceReader fills it, and getResourceReader picks a reader for each call from the call's
 * media type. It answers 415 Unsupported Media Type when the Content-Type header is missing or no
 * reader is registered for that type.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.http.util.MediaRange;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: ResourceReaderRegistry.java,6:java:W#1 %")
public class ResourceReaderRegistry {

  private final Map<String, ResourceReader> readers;
  
  public ResourceReaderRegistry() {
    readers = Generic.hashMap();
  }

  /** Registers the reader for each content type it handles. */
  public void addResourceReader(ResourceReader reader) {
    for (String type : reader.getContentTypes()) {
      // A reader registered later for the same content type replaces the earlier one.
      readers.put(type, reader);
    }
  }

  public ResourceReader getResourceReader(RestCall call) throws RestException {
    MediaRange contentType = call.getContentType();

    if (contentType == null) {
      throw new RestException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, PTUtility.getSystemData().getResourceString("missingContentTypeHeader"));
    }
    final ResourceReader reader = readers.get(contentType.getType());
    if (reader == null) {
      throw new RestException(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE, contentType.getType());
    }
    return reader;
  }
}
