package com.torlavex.cs.util;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This is a wrapper around the Java Servlet Cookie API
 * to reduce the overhead of manipulating several cookies.
 * 
 * CookieMgr uses a single cookie to store all New ChangeSynergy information. 
 * The cookie value is in a delimited format which makes it easy for reading and updating.
 * The format is UserName*Role|Database|Host:Role|Database|Host:...
 * 
 * Functionality : 
 * Cookies and session sharing - A Cookie is created for user related information like default role, recent databaseConnection information.
 * When Login session sharing is On, this cookie is created/used by all session, when Login session sharing is OFF this cookie is user specific (append username to cookiename).
 */
public class CookieMgr {
	
	/**
	 * Fields are per instance; only the logger and LOGIN_COOKIE_NAME are shared across instances.
	 */
	private static final Logger log = Logger.getLogger(CookieMgr.class);
    private HttpServletRequest req = null;
    private HttpServletResponse res = null;
    private String PIPE = "|";
    private String SEPERATOR = ":";
    private String COOKIE_NAME = "CSInfoCookie_531";
    
    /**
     * Built once when the class loads. It is null if PTUtility throws IllegalStateException at
     * that point, and it is never rebuilt afterwards.
     */
    public static final String LOGIN_COOKIE_NAME = populateCookieName();
    
	/**
	 * Constructor that initializes CookiMgr with request and response
     * objects.
	 * 
	 * @param req - Http request object
	 * @param res - Http responce object
	 */
	public CookieMgr(HttpServletRequest req, HttpServletResponse res){
		this.req = req;
		this.res = res;
	}
	
    /**
     * Constructor that initializes CookiMgr with request
     * objects.
     * 
     * @param req - Http request object
     */
    public CookieMgr(HttpServletRequest req){
        this.req = req;
    }

	/**
	 * Method to update the New ChangeSynergy cookie with active user's info.
	 * 
	 * @param username - Active Username
	 * @param role     - Active Role
	 * @param database - Active Database
	 * @param host     - Active Host
	 */
	public void updateCookie(String username, String role, String database, String host){      
	    
        // If GetActiveUserInfo throws CcmApiException, the username passed in is kept and the
        // error is logged at debug level only.
        try {
            //get the active user
            username = new CcmApi()
                            .GetActiveUserInfo(host)
                            .getUser();
        } catch (CcmApiException e) { 
            //if the user is not connect to CM...GetActiveUserInfo throws an exception
            log.debug(e);                    
        }

        //get the cookie information for the current release
        String value = getCookieForCurrentRelease(username);

        //check if the cookie is for the current user
        boolean cookieForCurrentUser = isCurrentUsersCookie(value, username);

        //if the cookie is not found or If session sharing is off.. implies a new user
        if(!cookieForCurrentUser){
        	//have to set as null, so that we call createAndSetNewCookie()
        	value = null;
        }
        
        //if the value is null implies this is the first time user is logging in
        if(value == null){              
            //So create a new cookie with the logged info
            createAndSetNewCookie(username, role, database, host);
        }
        else{
            //let's try updating the extisting user cookie
            updateAndSetCurrentCookie(value, username, role, database, host);
        }       

    }

	/**
	 * Method to update the User's existing cookie with active user's info.
	 * 
	 * @param value    - Cookie's value
	 * @param username - Active Username
	 * @param role     - Active Role
	 * @param database - Active Database
	 * @param host     - Active Host
	 */
	private void updateAndSetCurrentCookie(String value, String username, String role, String database, String host){       
	    
        // Each entry ends with ':', so the search matches a full role|database|host entry. For
        // example, role "r", database "d" and host "h1" give "r|d|h1:".
        String searchString = role + PIPE + database + PIPE + host + SEPERATOR;
        String infoString = null;

        //check whether the same role/database/host combination is already the last entry in the cookie
        if(!value.endsWith("*" + searchString) && !value.endsWith(SEPERATOR + searchString)){

            //check whether the role/database info exists in the cookie
            int index = value.indexOf("*" + role + PIPE + database + PIPE);
            if(index == -1){
                index = value.indexOf(SEPERATOR + role + PIPE + database + PIPE);
            }
            if(index != -1){
                index++;
            }

            //implies a new role/database combination
            if(index == -1){

                //implies cookie has values
                if(value.indexOf(SEPERATOR) != -1){                
                    // New entries are appended at the end, so the most recent login is always the
                    // last entry. extractTokenFromCookie relies on this order.
                    infoString = value + searchString;
                }
                else{
                    infoString = searchString;
                }
            }

            //implies an existing entry for same role/database combination
            else{
                //split the value information
                int firstSplit = value.indexOf(SEPERATOR, index);               
                // Cuts out the old entry for this role/database, up to and including its ':', and
                // re-appends it with the new host. For example, "u*r|d|h1:x|y|z:" with host h2
                // becomes "u*x|y|z:r|d|h2:".
                String stringToSeperator = value.substring(0, index);               
                String stringAfterSeperator = value.substring(firstSplit + 1, value.length());
                String stringToAppend = stringToSeperator + stringAfterSeperator;
                infoString = stringToAppend + searchString;
            }
            setCSInfoCookie(infoString, username);
        }
    }	

	/**
	 * Method that adds a new cookie for the user.
	 * 
	 * @param username - Active Username
	 * @param role     - Active Role
	 * @param database - Active Database
	 * @param host     - Active Host
	 */
    private void createAndSetNewCookie(String username, String role, String database, String host){
        // Value format is user*role|database|host:, for example "u*r|d|h:".
        String infoString = username + "*" + role + PIPE + database + PIPE + host + SEPERATOR;
        setCSInfoCookie(infoString, username);
    }

    /**
     * Method that sets the info cookie; its name carries the user when
     * session sharing is off.
     * 
     * @param value - the value to be added in cookie
     * @param username - Active Username
     */
    private void setCSInfoCookie(String value, String username){        

        String cookieName = COOKIE_NAME;
        // The name suffix must match the one built in getCookieForCurrentRelease, otherwise the
        // cookie written here is never found when reading.
        if(!PTUtility.getSystemData().isSessionSharingEnabled()){
            cookieName = cookieName + "_" + username;
        }
        
        // Name and value are read back through unescape16, so the escaping here and the unescaping
        // there must change together.
        Cookie infoCookie = new Cookie(PTUtility.escape16(cookieName), PTUtility.escape16(value));
        // Path "/" makes the browser send the cookie to every path on the host.
        infoCookie.setPath("/");
        
        // With session sharing off no max age is set, so the cookie lasts only until the browser
        // closes.
        if (PTUtility.getSystemData().isSessionSharingEnabled())
            infoCookie.setMaxAge(60 * 60 * 24 * 365);   //cookie is valid for a year   
        
        // When set, the browser returns the cookie over HTTPS only.
        if (PTUtility.isSslEnabled())
        	infoCookie.setSecure(true);
        
        // Needs the response object. An instance built with the request-only constructor has res
        // null here.
        this.res.addCookie(infoCookie);
    }
    
    /**
     * Method that creates a new cookie 
     * 
     * @param value - the value to be added in cookie
     * @param cookieName - the name of the cookie
     */
    public void setCookie(String value, String cookieName){        

        Cookie infoCookie = new Cookie(PTUtility.escape16(cookieName), PTUtility.escape16(value));
        infoCookie.setPath("/");
        // Always persistent: 60*60*24*365 = 31,536,000 seconds, whatever the session sharing
        // setting.
        infoCookie.setMaxAge(60 * 60 * 24 * 365);   //cookie is valid for a year
        if (PTUtility.isSslEnabled())
        	infoCookie.setSecure(true);
        this.res.addCookie(infoCookie);
    }

	/**
	 * Matches one entry "a|b|c:". Groups 1 and 2 cannot contain '|', and group 3 cannot contain
	 * ':'.
	 */
	private static final Pattern DB_ROLE_TOKEN_REGEX
		= Pattern.compile("([^|]*)\\|([^|]*)\\|([^:]*):");
	
	/**
	 * Get tokens for the current or specified user.
	 * 
	 * @param role Role
	 * @param db Database
	 * @return tokens
	 */
	public List<String> getDatabaseTokens(String role, String db) {
		// The user comes from the "user" request parameter and is null when that parameter is
		// absent.
		String user = req.getParameter("user");
		return getDatabaseTokens(role, db, user);
	}
	/**
	 * Get tokens for current or specified user.
	 * 
	 * @param role Role
	 * @param db Database
	 * @param user username, can be null
	 * @return tokens
	 */
	public List<String> getDatabaseTokens(String role, String db, String user) {
		// get then current cookie from user request
		String value = getCookieNoUser(user);

		// No cookie, or a cookie without a user prefix, gives an empty list.
		if (value == null || value.length() == 0)
			return Collections.emptyList();

		return extractTokensFromCookieWithoutUser(role, db, value);
	}
	
	/**
	 * Returns the part after the first '*', for example "u*r|d|h:" gives "r|d|h:". Returns "" when
	 * there is no cookie, no '*', or nothing after it; never returns null.
	 */
	private String getCookieNoUser(String user) {
		// get then current cookie from user request
		String value = getCookieForCurrentRelease(user);
		if (value == null) {
			return "";
		}
		int loc = value.indexOf('*');
		if (loc == -1 || loc + 1 == value.length()) {
			log.warn("Possible bad cookie in request");
			return "";
		} else {
			// trim off the user
			value = value.substring(loc + 1);
		}
		return value;
	}
    
	
	/**
	 * Extract the last token from a cookie.
	 * 
	 * @return token
	 */
	public String extractTokenFromCookie() {
		// Passes a null user, so the user only drops out of the cookie name when session sharing
		// is on.
		String value = getCookieNoUser(null);
		Matcher m = DB_ROLE_TOKEN_REGEX.matcher(value);

		String token = "";
		// Keeps overwriting, so the result is the third field of the last entry, or "" when
		// nothing matches.
		while (m.find()) {
			token = m.group(3);
		}
		return token;
	}
    

	/**
	 * Extract a tokens from a cookie without a user.
	 * 
	 * @param role Role.
	 * @param db Database.
	 * @param value Stripped cookie with just database and role entries (no user).
	 * @return tokens, the one matching the database first
	 */
	private static List<String> extractTokensFromCookieWithoutUser(String role, String db, String value) {
		// Entries with another role are dropped. Entries for the requested database go to the
		// front; the others keep cookie order.
		List<String> list = new ArrayList<String>();

		Matcher m = DB_ROLE_TOKEN_REGEX.matcher(value);
		while (m.find()) {
			String m_role = m.group(1);
			String m_db = m.group(2);
			String m_token = m.group(3);
			
			if (!m_role.equals(role))
				continue;

			if (m_db.equals(db)) {
				// Each matching entry is inserted at index 0, so if several match, the later ones
				// come first.
				list.add(0, m_token);
			} else {
				list.add(m_token);
			}
		}

		return list;
	}
	
	/**
     * Method to check weather the passed cookie is for 
     * passed user or not
     * 
     * @param value - Cookie
     * @param username - User
     * 
     * @return boolean - Is cookie for current user or not
     */
    private boolean isCurrentUsersCookie(String value, String username){        

        // A null value, or one without '*', throws inside the try and is reported as false. The
        // user comparison ignores case.
        try{            
            String cookieUserPrefix = value.substring(0, value
                                .indexOf("*"));

            //if the cookie is found this implies an older user is re-logging in.
            if(cookieUserPrefix.equalsIgnoreCase(username)){
                return true;
            }            
            else{
                return false;
            }
        }
        catch(Exception e){
            return false;           
        }
    }
    
    /**
     * Method that iterates through the cookies & returns the cookie value
     * current release.
     * 
     * @param username Manually Login User
     * @return String - Cookie value
     */
    public String getCookieForCurrentRelease(String username){      
    
        String cookieName = COOKIE_NAME;
        //if session sharing is OFF
        if (!PTUtility.getSystemData().isSessionSharingEnabled()) {
            //then cookie name for this release
            cookieName = cookieName + "_" + username;
        }
        
        String value = null;
        // getCookies returns null when the request carries no cookies.
        Cookie[] cookies = this.req.getCookies();

        //if there are no cookies for this session
        if (cookies == null || cookies.length <= 0) {    
            return null;
        }

        Cookie infoCookie = null;
        // else iterate through the cookies
        for (int i = 0; i < cookies.length; i++) {
            // Names are compared after unescaping and ignoring case. The first match wins.
            if (PTUtility.unescape16(cookies[i].getName()).equalsIgnoreCase(cookieName)) {
                infoCookie = cookies[i];
                value = PTUtility.unescape16(infoCookie.getValue());
                break;
            }        
        }
        return value;
    }

    /**
     * Method to get the exsts cookie name to pass
     * to CS as Login User Name.
     * @return the login cookie name, or null if it could not be built
     */
    private static String populateCookieName() {
        
        String exsistingCookie = null;
        
        try {
            // A leading '/' is dropped from the context root. For example, port 8080 and root
            // "/cs" give "ChangeLoginCookie_8080_cs".
            String servletCtx = (PTUtility.getContextRoot().startsWith("/")) ?
                         PTUtility.getContextRoot().substring(1) :
                             PTUtility.getContextRoot();

            exsistingCookie = "ChangeLoginCookie_" +
                                      PTUtility.getServerPort() +
                                      "_" + servletCtx;

        } catch (IllegalStateException e) {
            log.error(e.getMessage());
        }
        return exsistingCookie;
    }
}
