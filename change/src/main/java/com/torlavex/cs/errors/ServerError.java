/*
 * Base for all server errors: holds a component name, an error code kept as a string, an optional
 * time and message parameters. Each lookup method turns the stored code string back into an
 * ErrorCode constant on every call. A code matching no constant, for instance one set through
 * setErrorCode, is logged as a warning and gives a default of an empty string or false. The class
 * is Serializable, so every field travels with an instance.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.util.PTUtility;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class ServerError implements Serializable{

  private static final long serialVersionUID = 1L;
  
  final static Logger log=Logger.getLogger(ServerError.class);
  
  private Date time;
  private String name;
  /**
   * Stored as the constant's name so it serializes as text; valueOf turns it back into an
   * ErrorCode.
   */
  private String errorCode;
  private String[] errorParameters;
  
  public ServerError(){}
  
  /**
   * Stamps the error with the current time.
   */
  public ServerError(String name,ErrorCode errorCode,String[] errorParameters){
    this.name=name;
    this.errorCode=errorCode.toString();
    this.time=new Date();
    this.errorParameters=errorParameters;
  }
  
  /**
   * Keeps the given time, which may be null, as it is when a loaded entry has no valid time.
   */
  public ServerError(String name,ErrorCode errorCode,String[] errorParameters,Date time){
    this.name=name;
    this.errorCode=errorCode.toString();
    this.time=time;
    this.errorParameters=errorParameters;
  }
  
  public String getErrorMessage(){
    String status=null;
    try{
      ErrorConstants.ErrorCode errCode=ErrorConstants.ErrorCode.valueOf(errorCode);
      // Parameters, when present, are passed to the resource lookup for the code's key; with no
      // parameters the plain resource string is used.
      status=(errorParameters==null)?
          PTUtility.getSystemData().getResourceString(errCode.getResourceKey()):
          PTUtility.getSystemData().getResourceString(errCode.getResourceKey(),errorParameters);
    }catch(IllegalArgumentException iae){
      status="";
      log.warn("Upgrade Rational Change.");        
    }
    return status;
  }
  
  public boolean isInvalid(){
    boolean invalid=false;
    try{
      ErrorConstants.ErrorCode errCode=ErrorConstants.ErrorCode.valueOf(errorCode);
      invalid=errCode.isInvalid();
    }catch(IllegalArgumentException iae){
      log.warn("Upgrade Rational Change.");        
    }
    return invalid;
  }
  
  public boolean isToBePersisted(){
    boolean persist=false;
    try{
      ErrorConstants.ErrorCode errCode=ErrorConstants.ErrorCode.valueOf(errorCode);
      persist=errCode.isToBePersisted();
    }catch(IllegalArgumentException iae){
      log.warn("Upgrade Rational Change.");        
    }
    return persist;
  }
  
  public void setTime(Date time) {
    this.time=time;
  }

  public Date getTime() {
    return time;
  }
  
  public void setName(String name) {
    this.name=name;
  }

  public String getName() {
    return name;
  }
  
  /**
   * Returns the component status's localized text, whereas getStatus returns the status constant's
   * toString form.
   */
  public String getLocalizedStatus(){
    String status="";
    try{
      ErrorConstants.ErrorStatus compStatus=ErrorConstants.ErrorCode.valueOf(errorCode).getComponentStatus();
      status=compStatus.getLocalizedStatus();
    }catch(IllegalArgumentException iae){
      log.warn("Upgrade Rational Change.");
    }
    return status;
  }
  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode=errorCode;
  }

  public String[] getErrorParameters() {
    return errorParameters;
  }

  public void setErrorParameters(String[] errorParameters) {
    this.errorParameters=errorParameters;
  }
  
  public String getStatus(){
    String status="";
    try{
      ErrorConstants.ErrorStatus compStatus=ErrorCode.valueOf(errorCode).getComponentStatus();
      status=compStatus.toString();
    }catch(IllegalArgumentException iae){
      log.warn("Upgrade Rational Change.");
    }
    return status;
  }
}
