/*
 * Keeps one shared registry of server errors, held in one list per error component, and persists
 * them to an errors.xml file in the configuration directory. Lists are created on first request
 * through getErrors, and the count and save operations only see components requested so far.
 * saveToFile writes every error whose code is marked for persistence, and initialize reads the
 * file back, builds an error for each entry through parseServerError and passes it to
 * ErrorUtils.logComponentError. The map is plain shared state, and only the database list is
 * wrapped for synchronized access.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.errors.ErrorConstants.ErrorComponent;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class Errors {

  private static final Logger log=Logger.getLogger(Errors.class);
  private String ERRORS_FILE=PTUtility.getWsconfigDir() +"errors.xml";
  private final String ERRORS="errors";
  private final String ERROR="error";
  private final String ERROR_COMPONENT="error-component";
  private final String COMPONENT_NAME="component-name";
  private final String ERROR_CODE="error-code";
  private final String TIME="time";
  private final String ERROR_PARAMETERS="error-parameters";
  private final String ERROR_PARAMETER="parameter";
  
  /**
   * Keyed by component and filled lazily by getErrors, so a component never requested has no entry
   * and adds nothing to the count or the saved file.
   */
  private Map<ErrorComponent,List< ? extends ServerError>> errorsMap=new HashMap<ErrorComponent,List< ? extends ServerError>>();
  private static Errors errors=new Errors();
  
  private Errors(){}
  
  public static Errors getInstance(){
    return errors;
  }
  
  
  /**
   * Lists start empty. The caller picks T through the unchecked cast, so asking for the wrong
   * subtype compiles but fails with ClassCastException when elements are read as T.
   */
  @SuppressWarnings("unchecked")
  public <T extends ServerError> List<T> getErrors(ErrorComponent component){
    List<? extends ServerError> errors=errorsMap.get(component);
    if(errors==null){
      switch(component){
        // Only the database list is synchronized; the host, remote server and license lists are
        // plain ArrayLists.
        case DATABASE : errors=Collections.synchronizedList(new ArrayList<DatabaseError>());
            break;
        case HOST : errors=new ArrayList<HostError>();
            break;
        case REMOTE_SERVER : errors=new ArrayList<RemoteServerError>();
            break;
        case LICENSE : errors=new ArrayList<LicenseError>();   
           break;
      }
      errorsMap.put(component,errors);
    }
    return (List<T>) errors;
  }
  
  /**
   * Sums the sizes of the existing lists, for example two database errors and one host error give
   * 3.
   */
  public int getErrorCount() {
    int count=0;
    for(ErrorComponent e : errorsMap.keySet()){
      count+=errorsMap.get(e).size();
    }
    return count;
  }
  
  /**
   * The file is overwritten on each save.
   */
  public void saveToFile() throws XMLStreamException{
    FileOutputStream fos=null;
    try{
      fos=new FileOutputStream(ERRORS_FILE);
    }catch(FileNotFoundException e){
      // The open failure is logged and rethrown as XMLStreamException, so callers deal with a
      // single exception type.
      log.error("Failure while writing \'"+ERRORS_FILE+"\'. May not be able to load the errors "
          +"the next time Rational Change starts.",e);
      throw new XMLStreamException(e);
    }
    XMLStreamWriter writer=XMLOutputFactory.newInstance().createXMLStreamWriter(fos, "UTF-8");
    try{
      writer.writeStartDocument("UTF-8", "1.0");
      // StAX writes no whitespace of its own, so newlines and four spaces per nesting level are
      // written as character events to keep the file readable.
      writer.writeCharacters("\n");
      writer.writeStartElement(ERRORS);
      for(ServerError error : getAllErrors()){
        // Errors whose code is unknown also return false here, so they are dropped from the file.
        if(!error.isToBePersisted())continue;
        writer.writeCharacters("\n");
        writer.writeCharacters("    ");
        writer.writeStartElement(ERROR);
        writer.writeCharacters("\n");
        writer.writeCharacters("    ");writer.writeCharacters("    ");
        writer.writeStartElement(ERROR_COMPONENT);
        writer.writeCharacters(ErrorUtils.getErrorComponent(error).toString());
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("    ");writer.writeCharacters("    ");
        writer.writeStartElement(COMPONENT_NAME);
        writer.writeCharacters(error.getName());
        writer.writeEndElement();
        writer.writeCharacters("\n");
        writer.writeCharacters("    ");writer.writeCharacters("    ");
        writer.writeStartElement(ERROR_CODE);
        writer.writeCharacters(error.getErrorCode());
        writer.writeEndElement();
        writer.writeCharacters("\n");
        if(error.getTime()!=null){
          writer.writeCharacters("    ");writer.writeCharacters("    ");
          writer.writeStartElement(TIME);
          // Time is stored as epoch milliseconds, so a Date 1000 ms after the epoch is written as
          // 1000 and parsed back by parseServerError with Long.parseLong.
          writer.writeCharacters(String.valueOf(error.getTime().getTime()));
          writer.writeEndElement();
          writer.writeCharacters("\n");
        }
        // A null parameter array omits the element entirely, while an empty array writes an empty
        // error-parameters element that reads back as null.
        if(error.getErrorParameters()!=null){
          writer.writeCharacters("    ");writer.writeCharacters("    ");
          writer.writeStartElement(ERROR_PARAMETERS);
          for(String p : error.getErrorParameters()){
            writer.writeCharacters("\n");
            writer.writeCharacters("    ");writer.writeCharacters("    ");writer.writeCharacters("    ");
            writer.writeStartElement(ERROR_PARAMETER);
            writer.writeCharacters(p);
            writer.writeEndElement();
          }
          writer.writeCharacters("\n");
          writer.writeCharacters("    ");writer.writeCharacters("    ");
          writer.writeEndElement();
        }
        writer.writeCharacters("\n");
        writer.writeCharacters("    ");
        writer.writeEndElement();
      }
      writer.writeCharacters("\n");
      writer.writeEndElement();
      writer.writeEndDocument();
      writer.flush();
    }finally{
      // StAX does not close the underlying stream when the writer closes, so the stream is closed
      // separately afterwards.
      if(writer!=null)writer.close();
      IOUtils.closeQuietly(fos);
    }
  }
  
  public void initialize() throws XMLStreamException, UnsupportedEncodingException,
      IOException{
    XMLInputFactory factory=XMLInputFactory.newInstance();
    // Coalescing makes getElementText return adjacent text and CDATA as one string, and external
    // entities are not resolved.
    factory.setProperty(XMLInputFactory.IS_COALESCING,Boolean.TRUE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,Boolean.FALSE);
    // The whole file is read into memory and re-encoded as UTF-8 before parsing.
    ByteArrayInputStream is=new ByteArrayInputStream(IoUtils.readFile(ERRORS_FILE, "UTF-8").getBytes("UTF-8"));
    XMLStreamReader reader=factory.createXMLStreamReader(is);
    
    while(reader.hasNext()){
      if(reader.isStartElement()){
        String elementName=reader.getLocalName();
        // Only error start elements are acted on; the root and any other element are skipped by
        // the reader.next() at the end of the loop.
        if(elementName.equals(ERROR)){          
          // Moves past the opening error tag, which parseServerError expects; it then consumes
          // everything up to the matching end tag.
          reader.next();
          try{
            ErrorUtils.logComponentError(parseServerError(reader),true);
          }catch(ChangeRuntimeException cre){
            log.warn(cre.getMessage());
            continue;
          }
        }        
      }
      reader.next();
    }
    IoUtils.closeQuietly(is);
  }
  
  /**
   * Parses the content of one error element. The reader is expected to be
   * positioned just after the opening error tag; parsing stops at its end tag.
   */
  private ServerError parseServerError(XMLStreamReader reader) throws XMLStreamException{
    String component=null;
    String componentName=null;
    String errorCode=null;
    Date layoutTime=null;
    String[] errorParameters=null;
    while(reader.hasNext()){
      if(reader.isStartElement()){
        String elementName=reader.getLocalName();
        if(elementName.equals(ERROR_COMPONENT)){
          component=reader.getElementText();
        }else if(elementName.equals(COMPONENT_NAME)){
          componentName=reader.getElementText();
        }else if(elementName.equals(ERROR_CODE)){
          errorCode=reader.getElementText();
        }else if(elementName.equals(TIME)){
          try{
            // An unparseable time is logged and leaves the time null rather than rejecting the
            // entry.
            layoutTime=new Date(Long.parseLong(reader.getElementText()));
          }catch(NumberFormatException nfe){
            log.error("A server error has invalid TIME value. See file "+ERRORS_FILE);
          }
        }else if(elementName.equals(ERROR_PARAMETERS)){
          reader.next();
          List<String> params=new ArrayList<String>();
          // Collects parameter elements until the closing error-parameters tag; any other child
          // element is ignored.
          while(reader.hasNext()){
            if(reader.isStartElement()){
              String paramName=reader.getLocalName();
              if(paramName.equals(ERROR_PARAMETER)){
                params.add(reader.getElementText());
              }
            }else if(reader.isEndElement()){
              String paramName=reader.getLocalName();
              if(paramName.equals(ERROR_PARAMETERS))break;
            }
            reader.next();
          }
          if(!params.isEmpty()){
            errorParameters=params.toArray(new String[params.size()]);
          }
        }
      }else if(reader.isEndElement()){
        String elementName=reader.getLocalName();
        if(elementName.equals(ERROR)){
          break;
        }
      }
      reader.next();
    }
    
    ServerError serverError=null;
    ErrorConstants.ErrorComponent errorComponent=null;
    // The component must match an ErrorComponent constant name exactly, since valueOf is case
    // sensitive, and a missing or unknown value throws ChangeRuntimeException.
    if(component!=null){
      try{
        errorComponent=ErrorConstants.ErrorComponent.valueOf(component);
      }catch(IllegalArgumentException e){
        throw new ChangeRuntimeException("A server error has an invalid ERROR_COMPONENT. See file "+ERRORS_FILE);
      }
    }else{
      throw new ChangeRuntimeException("A server error is missing its ERROR_COMPONENT. See file "+ERRORS_FILE);
    }
    if(componentName==null){
      throw new ChangeRuntimeException("A server error is missing its COMPONENT_NAME. See file "+ERRORS_FILE);
    }
    ErrorConstants.ErrorCode errCode=null;
    if(errorCode!=null){
      try{
        errCode=ErrorConstants.ErrorCode.valueOf(errorCode);
      }catch(IllegalArgumentException e){
        throw new ChangeRuntimeException("A server error has an invalid ERROR_CODE. See file "+ERRORS_FILE);
      }      
    }else{
      throw new ChangeRuntimeException("A server error is missing its ERROR_CODE. See file "+ERRORS_FILE);
    }
    // Any component without a case below leaves serverError null.
    switch(errorComponent){
      case DATABASE:
        //check if this database exists
        if(ServiceLocator.databaseInfoProvider().getRemoteServerUrlFromDatabaseName(componentName)==null){
          //if not, check if there is a rational db with the same name
          for(DatabaseConfigEntry database : PTUtility.getSystemData().getCcmDatabases().values()){
           if(database.getAlias().equals(componentName)){
             String serverName="";
             // The server name comes from the cluster's central server when this is a central
             // server with cluster info, from the remote server configuration when this is a
             // remote server, and stays empty otherwise.
             if(ServiceLocator.getServerTypeService().isCentralServer() && PTUtility.getSystemData().getClusterInfo()!=null){
               //we are in a clustered environment
               serverName=PTUtility.getSystemData().getClusterInfo().getCentralServerName();
             }else if(ServiceLocator.getServerTypeService().isRemoteServer()){
               RemoteServerConfiguration configuration=RemoteServerConfiguration.getInstance();
               serverName=configuration.getServerName();
             }
             serverError=new DatabaseError(database.getAlias(),
                 errCode,errorParameters,database.getName(),serverName);
             serverError.setTime(layoutTime);
             // Leaves only the database loop; the break below leaves the switch.
             break;
           }
          }
        }
        break;
      case HOST:
        serverError=new HostError(componentName,errCode,errorParameters,layoutTime);
        break;
      case REMOTE_SERVER:
        RemoteServer remoteServer=ServiceLocator.remoteServers().getRemoteServerByName(componentName);
        // Entries for remote servers no longer registered under this name yield null.
        if(remoteServer!=null){
          serverError=new RemoteServerError(componentName, errCode, errorParameters,
              remoteServer.getUrl(), layoutTime);
        }
        break;
    }
    return serverError;
  }
  
  /**
   * Builds a new flat list on each call, in the map's unspecified iteration order.
   */
  private List<ServerError> getAllErrors(){
    List<ServerError> allErrors=new ArrayList<ServerError>();
    for(List<? extends ServerError> errors : errorsMap.values()){
      allErrors.addAll(errors);
    }
    return allErrors;
  }
}
