/*
 * Server error for a remote server that also keeps that server's URL. When loading errors.xml the
 * URL is taken from the registered remote server, so it is not stored in the file itself.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

import java.util.Date;

public class RemoteServerError extends ServerError {

  private static final long serialVersionUID = 1L;
  private String url;

  public RemoteServerError(){
    super();
  }

  public RemoteServerError(String component,ErrorCode errorCode,String[] arguments,String url){
    super(component,errorCode,arguments);
    this.url=url;
  }
  
  public RemoteServerError(String component,ErrorCode errorCode,String[] arguments,String url,Date time){
    super(component,errorCode,arguments,time);
    this.url=url;
  }
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url=url;
  }

}
