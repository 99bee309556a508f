/*
 * Accumulates a text transition log in a StringBuilder. Each submit section starts on its own line
 * with TRANSITION_DELIMITER, followed by a localized sentence saying the item was submitted to a
 * state. Comments are appended as further lines beneath the section. A comment needs a section or
 * seed text before it, since addComment refuses an empty log. toString returns the accumulated
 * text.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

/**
 * This class holds a transition log during the construction
 * phase.
 *
 */
public class TransitionLog 
{
    public static final String SCCS_ID = "@(#) %full_filespec: TransitionLog.java,12:java:W#1 %";
    
    public static final char TRANSITION_DELIMITER = 28;
    public static final char NOTE_DELIMITER = 29;
    public static final char MODIFY_DELIMITER = 30;
    
    private final static char EOL = '\n';
    
    final StringBuilder text;
    private final UserInfo user;
    
    public TransitionLog(UserInfo user)
    { this(user, null); }
    
    /**
     * Any seed text is kept at the start and later sections are appended after it; the extra 512
     * chars of capacity delay the first regrowth.
     */
    public TransitionLog(UserInfo user, String text)
    {
        this.user = user;
        if (text == null)
            this.text = new StringBuilder(512);
        else
        {
            this.text = new StringBuilder(text.length() + 512);
            this.text.append(text);
        }        
    }
    
    private void addEolIfMissing()
    {
        final int len = text.length();
        // An empty log gets no leading newline, so the first delimiter sits at offset 0.
        if (len > 0 && text.charAt(len - 1) != EOL)
            text.append(EOL);
    }

    public void addSubmitSection(final String targetState, final Date timestamp)
    {
        addEolIfMissing();
        
        // add transition delimiter
        text.append(TRANSITION_DELIMITER);
        
        // add transition log section
        final String dateText = new CsDateFormat(ServiceLocator.dateFormatProvider().getAccentJavaFormat()).format(timestamp);
        final String userName = getUserDisplayName(user);
        // Looks up the session pool of the user's database; a null or empty id selects the shorter
        // message key without a database.
        final String dcmId = ServiceLocator.sessionPool().getPoolFor(user.getDatabase()).getDcmId();
        
        String resourceKey;
        if (dcmId == null || "".equals(dcmId))
            resourceKey = "transitionLogSubmittedToStateXByUserYOnDateZ";
        else
            resourceKey = "transitionLogSubmittedToStateXByUserYOnDateZForDatabaseA";        
        
        final String submitted = PTUtility.getStringProvider().getResourceString(resourceKey, 
                new Object[]{targetState, userName, dateText, dcmId});
        
        text.append(submitted);
    }
    
    String getUserDisplayName(final UserInfo user)
    { return LdapCacheService.getUserDisplayName(user.getUser()); }
    
    public void addComment(final String comment)
    {
        // Makes sure a comment always follows some section or seed text.
        if (text.length() == 0)
            throw new IllegalStateException("can only add log comments under a section");
        
        addEolIfMissing();
        text.append(comment);
    }
    
    @Override
    public String toString()
    { return text.toString(); }
}
