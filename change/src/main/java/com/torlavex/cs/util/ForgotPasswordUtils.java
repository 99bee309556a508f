package com.torlavex.cs.util;

import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ldap.PasswordPolicyParameters;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.process.trigger.TriggerException;
import com.torlavex.tds.common.TDSException;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.naming.NamingException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.store.MemoryStoreEvictionPolicy;

import org.apache.log4j.Logger;

/**
 * This class provides methods to add Forgot password request to cache,
 * to generate a password and to send email after password is generated/reset.
 */

public class ForgotPasswordUtils {

    private static final Logger log = Logger.getLogger(ForgotPasswordUtils.class);

    /**
     * Null whenever the feature is off. Most methods treat null as "no requests", but
     * removeFromRequestTable dereferences it and needs the cache to exist.
     */
    private static Cache forgotPasswordCache = null;

    private final static String FORGOT_PASSWORD_CACHE = "ForgotPasswordCache";

    /**
     * Generates a unique id to mark a password reset request.
     * @return unique request id.
     */
    private static String generateUniqueId() {

        // 130 random bits in base 32 take at most 26 digits, since 130 / 5 = 26.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Adds password request details in cache.
     * @param username
     * @param isLdapAccount
     * @return request id
     */
    private static String addInRequestTable(String username, boolean isLdapAccount) {

        String requestId = null;
        String userInfo = null;

        if (forgotPasswordCache != null) {
            requestId = generateUniqueId();
            // The stored value is "name|flag", for example "user1|true".
            userInfo = username + "|" + isLdapAccount;
            addForgotPasswordInfoToCache(requestId, userInfo);
        }

        // Null when the cache is not initialized.
        return requestId;
    }

    /**
     * Adds details for multiple password change requests in the cache.
     * @param userInfoMap
     * @return request IDs for the successful requests.
     */
    public static Map<String, String> addInRequestsTable (Map<String,Boolean> userInfoMap,
                                                                  boolean changePwdForVcsAccount) {

        Map<String, String> requestIds = null;

        // Returns null, not an empty map, when the cache is not initialized. generateUrlMap cannot
        // take that null.
        if (forgotPasswordCache != null) {
            requestIds = new HashMap<String, String>();

            for (String username : userInfoMap.keySet()) {
                // A false flag means a request is created. A true flag maps to an empty string,
                // which generateUrlMap turns into an empty URL. The stored flag is
                // changePwdForVcsAccount for every user, not this per-user value.
                if(!userInfoMap.get(username)) {//if LDAP user with valid email address.
                   requestIds.put(username, addInRequestTable(username, changePwdForVcsAccount));
                } else {
                    requestIds.put(username, "");
                }
            }
        }

        return requestIds;
    }

    /**
     * Searches username assigned to the request id.
     * @param requestId
     *
     * @return assigned userinfo(username + "|" + status of if VCS account).
     * If the specified id is not found, returns null.
     */
    public static String findInRequestTable(String requestId) {

        String userInfo = null;

        if (forgotPasswordCache != null) {
            if (forgotPasswordCache.isKeyInCache(requestId)) {

                // The entry is in the cache. Get it and return the value:
                Element forgotPasswordInfo = forgotPasswordCache.get(requestId);

                // get returns null for an entry that has expired since the key check, so this null
                // check is still needed.
                if (forgotPasswordInfo != null) {
                    userInfo = (String)(forgotPasswordInfo.getValue());
                }
            }
        }

        return userInfo;
    }

    /**
     * Removes reset password request information from cache.
     * @param requestId
     */
    public static void removeFromRequestTable(String requestId) {

        boolean isKeyInCache = forgotPasswordCache.isKeyInCache(requestId);
        if (isKeyInCache) {

            // Remove reset password request info.
            forgotPasswordCache.remove(requestId);
        }
    }

    /**
     * generates url using base url and request id.
     * @param requestId
     * @param username
     * @return url
     */
    private static String generateUrl(String requestId, String username) {

        return PTUtility.getBaseUrl() + "/resetPwdRequest.do?id=" + requestId + "&user=" + PTUtility.urlEscape(username);
    }

    /**
     * Generates the password change URLs for the specified requests.
     * @param requestIdMap
     * @return String - URL for the specified request.
     */
    public static Map<String, String> generateUrlMap(Map<String, String> requestIdMap) {

        String URL = null;
        Map<String, String> urlMap = new HashMap<String, String>();

        for (String username : requestIdMap.keySet()) {
            // An empty id marks a user with no request, and that user gets an empty URL. A null id
            // throws here.
            if(requestIdMap.get(username).length() > 0){
                URL = generateUrl(requestIdMap.get(username), username);
                urlMap.put(username, URL);
            } else {
                urlMap.put(username, "");// LDAP user request without valid email address
            }
        }

        return urlMap;
    }

    /**
     * Instantiates an object for the com.torlavex.process.Trigger and
     * calls its method to send email to a user after password is generated/reset successfully.
     * @param username
     * @param forgotPwdURLMap
     * @param result map containing success or failure status.
     * @throws TriggerException
     */
    public static void sendEmail(String username,
                                 Map<String, String> forgotPwdURLMap,
                                 Map<String, String> result)
     throws TriggerException {
        Trigger triggerObj = new Trigger();
        triggerObj.fireForgotPasswordEmailTrigger(username, forgotPwdURLMap, result);
    }

    /**
     * Generates a new password with the minimum numbers of letters, digits
     * and special characters required by the password policy.
     * @return new password.
     */
    public static String generateTempPassword() {

        // The password is exactly minLength letters, then minNumericChars digits, then
        // minSymbolicChars symbols before scrambling. For example, 8, 1 and 1 give 10 characters.
        // Each character is drawn independently from its pool (26, 10 and 5).
        PasswordPolicyParameters pwdPolicyParams = TDSUtils.getPasswordPolicy();

        int minNumOfChars = pwdPolicyParams.getMinLength();
        int minNumOfDigit = pwdPolicyParams.getMinNumericChars();
        int minNumOfSpecialChar = pwdPolicyParams.getMinSymbolicChars();

        char [] validSpecChar = new char [] {'@', '#', '$', '&', '!'};
        char [] validDigits = new char [10];
        char [] validChars = new char [26];

        for (int i = 0; i < 10; i++) {
            validDigits[i] = (char)('0' +  i);
        }
        for (int i = 0; i < 26; i++) {
            validChars[i] = (char)('a' + i);
        }

        String specChar = new String(validSpecChar);
        String digits = new String(validDigits);
        String chars = new String(validChars);

        // pick every character independently at random from its pool
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < minNumOfChars; i++) {
            sb.append(chars.charAt(getRandomNumber(chars.length())));
        }
        for (int i = 0; i < minNumOfDigit; i++) {
            sb.append(digits.charAt(getRandomNumber(digits.length())));
        }
        for (int i = 0; i < minNumOfSpecialChar; i++) {
            sb.append(specChar.charAt(getRandomNumber(specChar.length())));
        }
        String strPassword = sb.toString();

        return scramblePassword(strPassword);
    }

    /**
     * Generates a new random integer.
     * @param maxBound
     * @return new random integer between 0(inclusive) and maxBound(exclusive).
     */
    private static int getRandomNumber(int maxBound) {
        SecureRandom sec;

        try {
            sec = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException noSuchAlgo) {
            log.error(noSuchAlgo);
            sec = new SecureRandom();
        }
        return sec.nextInt(maxBound);
    }

    /**
     * Scrambles the generated password to make it more random.
     * @param psswd
     * @return scrambled password.
     */
    private static String scramblePassword(String psswd) {

        SecureRandom sec;

        try {
            sec = SecureRandom.getInstance("DRBG");
        } catch (NoSuchAlgorithmException noSuchAlgo) {
            log.error(noSuchAlgo);
            sec = new SecureRandom();
        }

        StringBuilder original = new StringBuilder(psswd);
        StringBuilder randomized = new StringBuilder();

        int length = original.length();
        int randPos;

        // Each step moves a uniformly chosen remaining character to the output, so every ordering
        // is equally likely. For example, "ab1#" may become "1#ba".
        for (int i = 0; i < length; i++) {
            randPos = sec.nextInt(length - i);
            randomized.append(original.charAt(randPos));
            original.deleteCharAt(randPos);
        }

        return randomized.toString();
    }

    /**
     *  Adds the requested password details in a cache for later verification
     * @param uniqueIdentifier
     * @param strForgotPasswordInfo
     */
    private static void addForgotPasswordInfoToCache(String uniqueIdentifier,
                                                     String strForgotPasswordInfo) {

        forgotPasswordCache.put(new Element(uniqueIdentifier, strForgotPasswordInfo));
    }

    /**
     * Initializes forgot password cache.
     */
    public static void initializeForgotPasswordCache() {

        if (forgotPasswordCache == null) {

            //create new cache with default configuration.
            Cache customCache = new Cache(FORGOT_PASSWORD_CACHE,
                    1000,
                    /*MemoryStoreEvictionPolicy*/MemoryStoreEvictionPolicy.LRU,
                    /*boolean overflowToDisk*/true,
                    /*String diskStorePath*/PTUtility.getTempDir(),
                    /*boolean eternal*/false,
                    /*long expireIn seconds*/Long.parseLong(PTUtility.getSystemData().getExpireTime()) * 60,
                    /*long timeToIdleSeconds*/0,
                    /*boolean diskPersistent*/false,
                    /*long diskExpiryThreadIntervalSeconds*/300,
                    /*RegisteredEventListeners*/null);

            //add newly created cache in CacheManager
            ServiceLocator.cacheManager().addCache(customCache);
            forgotPasswordCache = ServiceLocator.cacheManager().getCache(FORGOT_PASSWORD_CACHE);

        } else {
            // On an existing cache only the time to live is refreshed. All other settings stay as
            // first created.
            forgotPasswordCache.getCacheConfiguration()
                               .setTimeToLiveSeconds(Long.parseLong(PTUtility.getSystemData()
                               .getExpireTime()) * 60);
        }
    }

    /**
     * Removes forgot password cache.
     */
    public static void removeForgotPasswordCache() {

        if (forgotPasswordCache != null) {
            // Clearing first discards every outstanding request id before the cache is dropped.
            forgotPasswordCache.removeAll();
            ServiceLocator.cacheManager().removeCache(FORGOT_PASSWORD_CACHE);
            forgotPasswordCache = null;
        }
    }

    /**
     * Checks if the forgot password link is required to be shown in login page.
     * @return true - if 'Forgot Your Password' link is to be shown in login page.
     */
    public static boolean isForgotPasswordLinkRequired() {

        // Mode 2 is the mode managePasswordLink reports as OS authentication, and the link is
        // never shown in it.
        return ((PTUtility.getSystemData().getForgotPasswordLinkStatus())
                                && (TDSService.getTDSMode() != TDSService.TDS_OS_AUTHENTICATION_MODE));
    }

    /**
     * Checks whether SMTP is configured and updates<br>
     * the configuration and cache with the required details.
     */
    public static void managePasswordLink() {
        boolean isForgotPasswordLinkSet = PTUtility.getSystemData().
                getForgotPasswordLinkStatus();

        // Mode 2 and a blank SMTP server both override the stored setting and write false into the
        // configuration. The link then stays off even after those conditions change.
        if (TDSService.getTDSMode() == TDSService.TDS_OS_AUTHENTICATION_MODE) {
            diableForgotPasswordLink();
            log.info("'Forgot Your Password' feature can not be enabled since "
                    + "RDS is configured in OS authentication mode...");
        } else if (PTUtility.getSystemData().getSMTPServer().length() == 0) {
            diableForgotPasswordLink();
            log.info("Configure the SMTP server details to enable the 'Forgot Your Password' feature...");
        } else if (isForgotPasswordLinkSet) {
            initializeForgotPasswordCache();
        } else if (!isForgotPasswordLinkSet) {
            removeForgotPasswordCache();
        }
    }

    /**
     * Forms the JSONObject for password policy values.
     * @return password policy object created for JSON.
     */
    public static JSONObject getPasswordPolicyAsJson() {

        JSONObject result = new JSONObject();
        PasswordPolicyParameters pwdPolicyParams = TDSUtils.getPasswordPolicy();

        result.put("minLength", pwdPolicyParams.getMinLength());
        result.put("maxCharRepetition", pwdPolicyParams.getMaxCharRepetition());
        result.put("minNumericChars", pwdPolicyParams.getMinNumericChars());
        result.put("minSymbolicChars", pwdPolicyParams.getMinSymbolicChars());
        result.put("minUniqueChars", pwdPolicyParams.getMinUniqueChars());
        result.put("checkPasswordSyntax", pwdPolicyParams.isCheckPasswordSyntax());

        return result;
    }

    /**
     * Returns whether each user can reset his LDAP account password or not.
     * @param userInfoMap
     * @return map indicating possibility of resetting Password.
     */
    public static Map<String, String> canAllUsersChangePassword(Map<String,
                                                        Boolean> userInfoMap)
     throws NamingException, TDSException {

        Map<String, String> resultMap = new HashMap<String, String>();

        for (String loginUsername : userInfoMap.keySet()) {
            // true marks a VCS account, which reports "DISABLED". Other users get "true" or
            // "false" from the directory.
            if (userInfoMap.get(loginUsername)) {//if VCS's account.
                resultMap.put(loginUsername, "DISABLED");
            } else {// LDAP account.
                // The first failing lookup throws out of the loop, and no partial map is returned.
                resultMap.put(loginUsername, String.valueOf(TDSService.canUserChangePassword(loginUsername)));
            }
        }

        return resultMap;
    }

    /**
     * Disable forgot password link as it can't be used due to some setting
     */
    private static void diableForgotPasswordLink(){

        // Store in configuration:
        String replacement = "false";
        // The same value goes to the stored configuration and to the in-memory system data, so
        // both agree.
        PTUtility.mergeConfig("[SHOW_FORGOT_PASSWORD]", replacement,
                "[/SHOW_FORGOT_PASSWORD]");

        // Update SysData object:
        PTUtility.getSystemData().setForgotPasswordLinkStatus(replacement);

        //removes forgotPasswordCache
        removeForgotPasswordCache();
    }
}
