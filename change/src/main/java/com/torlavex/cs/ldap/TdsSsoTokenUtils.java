package com.torlavex.cs.ldap;

import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;
import com.torlavex.tds.common.TDSSSOException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;
import com.torlavex.tds.engine.ldap.jndi.sso.TDSSSOToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Static helpers for TDS SSO tokens; every method shares the one static expiry map below.
 */
public class TdsSsoTokenUtils
{
  private static final Logger log = Logger.getLogger(TdsSsoTokenUtils.class);

  // Each access to this map is synchronized, so concurrent threads may share it.
  private static final Map<String, Long> tokenMap = Collections.synchronizedMap(new HashMap<String, Long>());

  /**
   * Adds a TDS SSO token to the tokenMap with an expiration date set to a specified duration into the future
   * @param ssoTokenValue is the SSO token that is to be managed
   */
  public static void manageSsoToken(String ssoTokenValue)
  {
    // The expiry setting is in minutes and is read on each call, defaulting to 30, so a token
    // registered now expires 1,800,000 ms later. Registering the same token again replaces its
    // expiry.
    long ssoExpiryMin = ServiceLocator.appSettings().getAbsLong("util.shared_session.expiry_period", 30);
    // Expired entries are not purged here; only invalidateSsoToken(String) removes an entry.
    tokenMap.put(ssoTokenValue, System.currentTimeMillis() + DateUtils.minToMs(ssoExpiryMin));
  }

  /**
   * Returns the user login token from the cookie.
   *
   * @param req
   * @param res
   * @return Token's value, or <code>null</code> if the token
   *         does not exist or has expired.
   */
  public static String getUserLoginToken(HttpServletRequest req, HttpServletResponse res)
  {
    CookieMgr cookieMgr = new CookieMgr(req, res);
    String token = cookieMgr.extractTokenFromCookie();
    // An empty cookie value is treated like a missing one.
    if ((token != null) && (token.length() > 0))
    {
      Long tokenExpiry = tokenMap.get(token);
      // The token must be in the map and its expiry strictly later than now; an expiry equal to
      // now counts as expired.
      if ((tokenExpiry != null) && (tokenExpiry > System.currentTimeMillis()))
        return token;
    }

    return null;
  }

  /**
   * Gets the TDS SSO token from the sessions
   * @param req is the servlet request
   * @return <tt>TDSSSOToken</tt> in string format
   */
  public static String getSsoToken(HttpServletRequest req)
  {
    // Expects the session to hold a non-empty TDSSSOToken array under "tdsSSOToken". getSession()
    // creates a session if none exists.
    HttpSession session = req.getSession();
    TDSSSOToken[] tokens = (TDSSSOToken[])session.getAttribute("tdsSSOToken");
    String ssoTokenValue = tokens[0].getTokenValue();

    return ssoTokenValue;
  }

  /**
   * Reads the TDS SSO token from the request cookie or parameter and validates it against TDS.
   * @param req is the servlet request
   * @return the validated user, or <code>null</code> if TDS could not be reached
   */
   public static TDSUser validateSsoToken(HttpServletRequest req) throws NoTdsSsoTokenException, TDSSSOException
   {
     String ssoTokenValue = null;
     TDSUser user = null;
     try
     {
       // have to pull SSo token off servlet request
       if (req.getCookies() != null)
       {
         for (Cookie cookie : req.getCookies())
         {
           // The first cookie with this name wins.
           if ("TDS_SSO_TOKEN".equals(cookie.getName()))
           {
             ssoTokenValue = cookie.getValue();
             break;
           }
         }
       }
       // The request parameter is used only when no non-empty cookie value was found.
       if (ssoTokenValue == null || ssoTokenValue.length() == 0)
         ssoTokenValue = req.getParameter("TDS_SSO_TOKEN");

       if (ssoTokenValue == null || ssoTokenValue.length() == 0)
         throw new NoTdsSsoTokenException(PTUtility.getSystemData().getResourceString("noTdsSsoToken"));
       user = validateSsoToken(ssoTokenValue);
     } catch (NamingException e)
     {
       // A naming failure is logged and yields null, while the token exceptions propagate to the
       // caller.
       log.error("Change is unable to connect to RDS. Please contact your administrator.");
     }

     return user;
   }
     public static TDSUser validateSsoToken(String ssoTokenValue) throws TDSSSOException, NamingException, NoTdsSsoTokenException
   {
     // Null and empty both count as no token.
     if (ssoTokenValue == null || ssoTokenValue.equals(""))
       throw new NoTdsSsoTokenException(PTUtility.getSystemData().getResourceString("noTdsSsoToken"));

     TDSClient instance = TDSClient.getInstance();
     TDSSSOToken tdsSSOToken = new TDSSSOToken("TDS_SSO_TOKEN", ssoTokenValue);
     TDSSSOToken[] tdsSSOTokens = new TDSSSOToken[]{tdsSSOToken};
     // The same derived context is used both to look up the SSO manager and to validate with it.
     LdapContext con = instance.getDerivedContext();
     return instance.getTDSManager().getTDSSSOManager(con).validateSSOToken(con, tdsSSOTokens);
   }

  /**
   * Invalidates the servlet session, dropping the TDS SSO token stored in it.
   * @param req is the servlet request
   */
  public static void invalidateSsoToken(HttpServletRequest req)
  {
    // getSession() creates a session first if none exists. The expiry map is left untouched.
    HttpSession session = req.getSession();
    session.invalidate();
  }

  public static void invalidateSsoToken(String ssoTokenValue)
  {
    // This is the only removal from the map; an unknown token is a no-op.
    tokenMap.remove(ssoTokenValue);
  }


}
