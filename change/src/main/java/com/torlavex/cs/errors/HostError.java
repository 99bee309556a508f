/*
 * Host-specific server error that adds nothing to ServerError; its constructors pass through, and
 * the three-argument form timestamps the error at creation.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

import java.util.Date;

public class HostError extends ServerError {

  private static final long serialVersionUID = 1L;
  
  public HostError(){
    super();
  }
  public HostError(String component,ErrorCode errorCode,String[] arguments){
    super(component,errorCode,arguments);
  }
  public HostError(String component,ErrorCode errorCode,String[] arguments,Date time){
    super(component,errorCode,arguments,time);
  }
}
