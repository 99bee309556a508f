package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.handlers.IContentHandler;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;

import java.io.Reader;
import java.util.List;

/** ResourceReader interface allows a web service client to define how domain objects are read/unmarshaled from an HTTP request. */
@Version("%full_filespec: ResourceReader.java,9:java:W#1 %")
public interface ResourceReader extends IContentHandler {
  
  /** Parses data such as OSLC or JSON from the reader into an OSLC CM Change Request Creation Factory form, i.e. set of attributes. */
  ModifiedRestCr buildSingleCrForm(Reader reader, CrProcess lc) throws RestException;
  
  /**
   * Unmarshals a list of links from the request body. Unreadable input is reported as a
   * RestException.
   */
  List<Link> buildLinks(Reader reader, String urlRemoteCr) throws RestException;
  
}
