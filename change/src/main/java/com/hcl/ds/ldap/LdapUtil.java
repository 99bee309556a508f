/*
 * Finds and writes ldap_config.xml in the wsconfig directory. It reports whether the file exists
 * and whether LDAP authentication is configured, which needs both the system flag and the file. It
 * also writes connection settings under the same keys that LdapServiceProvider.load reads back.
 */
package com.hcl.ds.ldap;

import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

public class LdapUtil
{
    /**
     * The directory and file name are joined with no separator added, just as in
     * LdapServiceProvider.load, so both name the same file.
     */
    private static final String ldapFile = PTUtility.getWsconfigDir() + "ldap_config.xml";

    /**
     * determines if the ldap_config.xml exists
     * 
     * @return boolean - true if the ldap_config.xml exists
     */
    public static boolean isLdapConfigFileExists()
    {
        return new File(ldapFile).exists();
    }

    /**
     * determines if the Change system is configured for LDAP authentication
     * 
     * @return boolean true if LDAP authentication is enabled
     */
    public static boolean isLDAPConfigured()
    {
        boolean bLdapConfigured = false;

        // Both conditions must hold: with the flag on but the file deleted, the result is false.
        if (PTUtility.getSystemData().isLdapEnabled() && isLdapConfigFileExists())
        {
            bLdapConfigured = true;
        }

        return bLdapConfigured;
    }

    /**
     * saves LDAP properties in the ldap_config.xml file
     * 
     * @param ldapParam
     *            - DS connection params
     * @throws TDSConnectionException
     *             if the file cannot be written
     */
    public static void save(LDAPConnectionParameters ldapParam) throws TDSConnectionException
    {
        try
        {
            StringBuilder sComment = new StringBuilder();
            sComment.append("\n");
            sComment.append("Indicates the DS server and admin user, which are used for user");
            sComment.append("\n");
            sComment.append("authentication and to store user data.");
            sComment.append("\n");
            sComment.append("\n");
            sComment.append("Changes to this file are applied when configuration data is reloaded or the");
            sComment.append("\n");
            sComment.append("server is restarted. Alternatively, this file may be deleted and Rational");
            sComment.append("\n");
            sComment.append("Change will prompt for DS configuration at Admin login.");
            sComment.append("\n");
            sComment.append("\n");

            // The LinkedHashMap keeps insertion order, so the "comments" and "root" entries come
            // before the settings.
            Map<String, String> props = new LinkedHashMap<String, String>();
            props.put("comments", sComment.toString());
            props.put("root", "ldap-config");
            props.put("url", ldapParam.getUrl());
            props.put("user-id", ldapParam.getUserId());
            // This is the encrypted value held by the parameters, not the clear text.
            props.put("password", ldapParam.getPassword());
            props.put("login-attribute", ldapParam.getLoginAttribute());
            props.put("search-base", ldapParam.getSearchBase());
            props.put("filter", ldapParam.getFilter());
            // It is written as "true" or "false", which matches the exact "true" test in load.
            props.put("search-sub-tree", ldapParam.isSearchSubtree() ? "true" : "false");

            XMLService.saveXML(ldapFile, props);
        }
        catch (XMLStreamException e)
        {
            // The stream error's detail is dropped, and only the resource message is passed on.
            throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsXMLWriteFailure"));
        }
        // This runs only after saveXML returns without throwing.
        SecureFile.secure(ldapFile);
    }
}
