package com.torlavex.cs.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PasswordManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Encapsulates related data for connecting to RDS
 */
public class TDSConnectionParameters {

	private String url = "";
	private String user = "";
	private String password = "";
	private String host = "";
	private int port;
	/**
	 * Must stay non-null because setPort(null) unboxes it.
	 */
	private Boolean sslEnabled = false;
	
	private static final Pattern 	LDAP_URL_PATTERN = Pattern.compile("(?i)^(ldap[s]?)://([\\w.-]+)(:([1-9]\\d*))?/?$"); // ignore case
	private static final String 	LDAPS = "ldaps";
	private static final String 	LDAP = "ldap";
	private static final int 		DEFAULT_LDAP_PORT = 389;
	private static final int 		DEFAULT_LDAPS_PORT = 636;
	
	static final Logger log = Logger.getLogger(TDSConnectionParameters.class);
	
	/**
	 * Gets host name
	 * @return host name
	 */
	public String getHost(){
		return host;
	}
	
	/**
	 * Sets host name
	 * @param host value
	 */
	public void setHost(String host) {
		if (host != null) {
			this.host = host;
		}
	}
	
	/**
	 * Gets password
	 * @param decrypt if true password is decrypted otherwise the encrypted password will be returned
	 * @return password
	 */
	public String getPassword(boolean decrypt) {
		String pwd = password;
		if (decrypt) {
			try {
				PasswordManager pM = new PasswordManager();
				// A decryption failure is logged and yields "" instead of throwing, so the connect
				// then fails on authentication.
				pwd = pM.decrypt(password);
			} catch (ChangeRuntimeException e) {
				log.error("Failed to decrypt RDS admin user password, will be unable to connect to RDS.", e);
				pwd = "";
			}
		}
		return pwd;
	}
	
	/**
	 * Sets password value
	 * @param password value
	 */
	public void setPassword(String password){
		// Stores the value as given, including null, unlike the two-argument setter, which ignores
		// null.
		this.password = password;
	}
	
	/**
	 * Sets password value. If encrypt is true, then the password is encrypted and then 
	 * stored.
	 *  
	 * @param password value to set
	 * @param encrypt false if no encryption is required, true otherwise
	 */
	public void setPassword(String password, boolean encrypt) {
		if (password != null) {
			if(encrypt){
				try {
					PasswordManager pMgr = new PasswordManager();
					this.password = pMgr.encrypt(password);
				} catch (ChangeRuntimeException e) {
					log.error("Failed to encrypt RDS admin user password. May not be able to connect to RDS.", e);
					throw e;
				}
			}else{
				this.password = password;
			}
		}
	}
	
	/**
	 * Gets port number
	 * @return port number
	 */
	public int getPort() {
		return port;
	}
	
	/** 
	 * Sets the port number based on whether the port value was set in the URL and whether it is a valid number.
	 * @param portNum port number to set
	 */
	public void setPort(String portNum) {
		// null means no port was given, so a default is picked from sslEnabled, which must
		// therefore be set first. An empty string, non-numeric text or an int overflow leaves the
		// port unchanged. There is no range check, so "70000" is stored as is.
		if(portNum == null || portNum.equals("")) {
			if(portNum == null) {
				if (sslEnabled) {
					port = DEFAULT_LDAPS_PORT;
				} else {
					port = DEFAULT_LDAP_PORT;
				}				
			} 
		} else {
			try {
				port = Integer.valueOf(portNum);
			} catch (NumberFormatException e){
				//do nothing
			}
		} 		
	}
	
	/**
	 * Gets ssl setting
	 * @return ssl setting 
	 */
	public Boolean getSslEnabled() {
		return sslEnabled;
	}
	
	/**
	 * Sets ssl setting
	 * @param sslEnabled value to set
	 */
	public void setSslEnabled(Boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}
	
	/**
	 * Gets RDS server URL
	 * @return RDS server URL
	 */
	public String getUrl() {
		return url;
	}
	
	/**
	 * Sets the RDS server URL.
	 * @param url RDS server URL
	 */
	public void setUrl(String url) {
		if (url == null || url.equals("")) {return;}
		
		// The trimmed URL is stored even when it fails the pattern. In that case host, port and
		// ssl keep their previous values.
		this.url = url.trim();
		resolveLDAPUrl(this.url);		
	}
	
	/**
	 * Gets RDS user name
	 * @return RDS user name
	 */
	public String getUser(){
		return user;
	}
	
	/**
	 * Sets RDS user name
	 * @param user user name value
	 */
	public void setUser(String user) {
		if (user != null) {
			this.user = user;
		}
	}
	
	/**
	 * Sets the host name, port and ssl settings if they appear in the LDAP URL
	 * @param ldapURL RDS URL
	 */
	private void resolveLDAPUrl(String ldapURL) {
		Matcher urlMatcher = LDAP_URL_PATTERN.matcher(ldapURL);
		
		if(urlMatcher.matches()){
			String host = null;
			String scheme = urlMatcher.group(1);
			
			// The pattern only allows ldap or ldaps, so one branch always applies.
			if(scheme.equalsIgnoreCase(LDAPS)) {
				setSslEnabled(true);
			} else if(scheme.equalsIgnoreCase(LDAP)) {
				setSslEnabled(false);
			}
			
			host = urlMatcher.group(2); // resolve host
			setHost(host);
			
			if(urlMatcher.group(3) == null){ // no port in URL
				setPort(null);
			} else { // if port exists in URL
				String port = urlMatcher.group(4);
				setPort(port);
			}
		}		
	}
	
	/**
	 * Copies properties from passed param object.
	 * @param tdsConnParams
	 */
	public void copyProperties(TDSConnectionParameters tdsConnParams){
		// Fields are copied directly, bypassing the setters' null checks. The password stays in
		// its stored, encrypted form.
		host = tdsConnParams.getHost();
		password = tdsConnParams.getPassword(false);
		port = tdsConnParams.getPort();
		sslEnabled = tdsConnParams.getSslEnabled();
		url = tdsConnParams.getUrl();
		user = tdsConnParams.getUser();
	}
}
