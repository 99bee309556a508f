/*
 * Licence server error with no fields of its own. It only forwards to the ServerError
 * constructors, where the three-argument form sets the time to the moment of creation.
 */
package com.torlavex.cs.errors;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;

import java.util.Date;

@Version("%full_filespec: LicenseError.java,1:java:W#1 %")
public class LicenseError extends ServerError{

  private static final long serialVersionUID = 1L;
  
  public LicenseError(){
    super();
  }
  public LicenseError(String component,ErrorCode errorCode,String[] arguments){
    super(component,errorCode, arguments);
  }
  public LicenseError(String component,ErrorCode errorCode,String[] arguments,Date time){
    super(component,errorCode,arguments,time);
  }

}
