package com.torlavex.cs.ldap;

import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Connection information related to RDS
 */
public class TDSInformation extends ChangeConfigData {
	static final Logger log = Logger.getLogger(TDSInformation.class);
	
	private final String tdsFile = PTUtility.getWsconfigDir() + "rds_config.xml";
		
	//singleton instance
	private static TDSInformation instance = new TDSInformation(); 
	
	private TDSConnectionParameters tdsConnectionParameters;
	private boolean isTDSParamsAvailable; 
		
	private TDSInformation() {	
		isTDSParamsAvailable = false;
		tdsConnectionParameters = new TDSConnectionParameters();
		tagList.add("url");
		try{
			initialize();
			isTDSParamsAvailable=true;
		}catch (FileNotFoundException e) {
			log.info("RDS configuration file does not exist. Change will be unable to contact RDS.");
		}catch(Exception e){		
			log.error("Failure while loading rds_config.xml file. Change will be unable to contact RDS.");
		}
	}
	
	/**
	 * Gets singleton instance of this class
	 * @return singleton instance
	 */
	public static TDSInformation getInstance() {
		return instance;
	}
	
	/**
	 * Re-populates TDS parameters 
	 */
	public void reInitialize() {
		try{
			// A fresh parameters object is used so that values from the old file do not survive.
			// On failure, the client is released and the parameters are reset.
			tdsConnectionParameters = new TDSConnectionParameters();
			initialize();
			isTDSParamsAvailable=true;
			// Reconnects with the new parameters only if TDSClient.getInstance was called earlier.
			TDSClient.getInstance(true);
		}catch(Exception e){
			log.error("Failure while loading rds_config.xml file. Change will be unable to contact RDS.");
			TDSClient.getInstance(false);
			releaseTDSInformation();
		}
	}
	
	/**
	 * This method is used to load the TDS parameters from rds_config.xml.
	 * @throws TDSConnectionException
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	private void  initialize() throws UnsupportedEncodingException, FileNotFoundException, TDSConnectionException, IOException, XMLStreamException {
		Map<String,String> map = XMLService.readXML(tdsFile, tagList);

		// A null or empty result is treated as a malformed file.
		if(map != null && map.size()> 0){
			tdsConnectionParameters.setUser(map.get("user-id"));
			tdsConnectionParameters.setUrl(map.get("url"));
			
			//check if unencrypted password exists in file, if so encrypt it
			String pwd = map.get("password-unencrypted");
			if (pwd !=null && pwd.length() > 0) {
				// The clear-text password is encrypted and the file rewritten at once. save writes
				// only the encrypted password tag, so the clear-text tag disappears. If save
				// throws, initialize fails and the flag stays false.
				tdsConnectionParameters.setPassword(pwd, true);
				save();
			} else {
				tdsConnectionParameters.setPassword(map.get("password"), false);				
			}
			
		}else{// invalid file with no tags of interest.
			throw new TDSConnectionException("RDS configuration file is malformed");
		}
		
	}	
	
	/**
	 * Sets the  TDS Connection params in the runtime
	 * @param tdsConnParams TDS connection parameters
	 * @throws TDSConnectionException
	 */
	public void setTdsInformation(TDSConnectionParameters tdsConnParams) throws TDSConnectionException{
		try{
			// Copy errors are only logged, and the connect below then proceeds with whatever state
			// resulted.
			tdsConnectionParameters.copyProperties(tdsConnParams);
		}catch(Exception e){
			log.error(e.getMessage());
		}
		
		//checking if the connection is valid or not.
		TDSClient.getInstance().initializeTDS(tdsConnectionParameters);	
		
		//save API will not be called in case connection to TDS fails, during the configuration of the properties.
		save();
		
		isTDSParamsAvailable=true;
	}
	
	/**
	 * This method creates the rds_config.xml from the current connection parameters.
	 * @throws TDSConnectionException
	 */
	private void save() throws TDSConnectionException {
		Map<String,String> xmlData = null;
		
		//constructing the data required for the rds_config.xml and adding to map
		try{
			StringBuilder sb = new StringBuilder( "\n");
			
			sb.append("Indicates the RDS server and admin user, which are used for user");
			sb.append("\n");
			sb.append("authentication and to store user data.");
			sb.append("\n").append("\n");
			sb.append("Changes to this file are applied when configuration data is reloaded or the");
			sb.append("\n").append("server is restarted. Alternatively, this file may be deleted and Rational");
			sb.append("\n").append("Change will prompt for RDS configuration at Admin login.");
			sb.append("\n").append("\n");
			sb.append("To override the existing encrypted password, delete the password tag");
			sb.append("\n").append("and replace it with a password-unencrypted tag with a clear text password.");
			sb.append("\n").append("The clear text password will be encrypted and removed the next time this file");
			sb.append("\n").append("is accessed.");
			sb.append("\n");
			
			xmlData = new LinkedHashMap<String,String>();
			// This map is a LinkedHashMap, so insertion order is preserved when it is passed to
			// saveXML.
			xmlData.put("comments", sb.toString());
			xmlData.put("root", "rds-config");
			xmlData.put("url", tdsConnectionParameters.getUrl());
			xmlData.put("user-id", tdsConnectionParameters.getUser());
			xmlData.put("password", tdsConnectionParameters.getPassword(false));
		
			XMLService.saveXML(tdsFile, xmlData);			
			
		}catch(XMLStreamException e){
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsXMLWriteFailure"));
		} 
		
		//set file security, ownership etc
		SecureFile.secure(tdsFile);
		
	}
	
	public boolean isTdsConfigured() {
		// Checks only that the file exists, not that it loaded, so this can be true while
		// isTDSParamsAvailable is false.
		File tdsConfigFile = new File(tdsFile);
		return tdsConfigFile.exists();
	}

	/**
	 * Gets the stored TDS Connection params.
	 * @return the stored TDS Connection params.
	 */
	public TDSConnectionParameters getTdsConnectionParameters(){
		return tdsConnectionParameters;
	}
	
	/**
	 * Returns whether the TDS Connection parameters are set or not.
	 * @return whether the TDS Connection parameters are set or not.
	 */
	public boolean isTDSParamsAvailable(){
		return isTDSParamsAvailable;
	}

	/**
	 * Uninitializes TDS Params. Set TDSParmasAvailablility to false and TDSConnectionParameters to new instance.
	 */
	private void releaseTDSInformation(){
		this.isTDSParamsAvailable = false;
		this.tdsConnectionParameters = new TDSConnectionParameters();
	}
}
