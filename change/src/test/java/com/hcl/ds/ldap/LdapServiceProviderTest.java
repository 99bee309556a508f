/*
 * Runs an in-memory LDAP directory on a loopback port for each test and points the product's root
 * directory at a temporary folder, then drives LdapServiceProvider through testing settings,
 * saving them and checking user passwords. The setup seeds one person entry under ou=People with a
 * known password and a bind credential for the search account, so the provider can bind as the
 * searcher, find a user by uid and bind as that user. The saved configuration goes under the
 * temporary root's WEB-INF/wsconfig, which is created before any test runs.
 */
package com.hcl.ds.ldap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapAuthenticationException;
import com.torlavex.cs.util.PTUtility;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LdapServiceProviderTest
{
    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private InMemoryDirectoryServer server;

    @Before
    public void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take any free port; the test reads it back through
        // getListenPort when it builds the URL.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        // The search account exists only as an extra bind credential, not as a directory entry, so
        // binding as cn=search succeeds with search1 and is refused with any other password.
        config.addAdditionalBindCredentials("cn=search", "search1");
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        server.add("dn: ou=People,dc=example,dc=com", "objectClass: top", "objectClass: organizationalUnit", "ou: People");
        server.add("dn: uid=ann,ou=People,dc=example,dc=com", "objectClass: top", "objectClass: person",
                   "objectClass: inetOrgPerson", "uid: ann", "cn: Ann Lee", "sn: Lee", "givenName: Ann", "userPassword: ann1");
        server.startListening();

        // The wsconfig folder must exist for ldap_config.xml to be written there, and setRootDir
        // makes the product resolve its paths under the temporary root.
        new File(root.getRoot(), "WEB-INF/wsconfig").mkdirs();
        PTUtility.setRootDir(root.getRoot().getPath());
    }

    @After
    public void stopDirectory()
    {
        // shutDown(true) also closes open connections, so each test gets a fresh directory.
        server.shutDown(true);
    }

    /**
     * The LDAP configuration page tests the settings with a connection before saving them to
     * ldap_config.xml (password encrypted); logins then check passwords with the saved settings.
     */
    @Test
    public void testedSettingsAreSavedAndUsedToCheckPasswords() throws Exception
    {
        File saved = new File(root.getRoot(), "WEB-INF/wsconfig/ldap_config.xml");
        LDAPConnectionParameters settings = new LDAPConnectionParameters();
        settings.setUrl("ldap://127.0.0.1:" + server.getListenPort());
        settings.setUserId("cn=search");
        settings.setPassword("wrong");
        settings.setLoginAttribute("uid");
        settings.setSearchBase("ou=People,dc=example,dc=com");
        settings.setFilter("objectClass=person");
        settings.setSearchSubtree(true);
        try
        {
            LdapServiceProvider.testAndInitializeConnection(settings);
            fail("a search user with a wrong password is refused");
        }
        catch (LdapException expected)
        {
            // A failed connection test must write nothing, so a refused check never leaves
            // settings on disk.
            assertFalse(saved.exists());
        }

        settings.setPassword("search1");
        LdapServiceProvider.testAndInitializeConnection(settings);
        String xml = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        assertTrue(xml.contains("<login-attribute>uid</login-attribute>"));
        // The password is stored encrypted, so its plain text must not appear anywhere in the XML.
        assertFalse(xml.contains("search1"));

        LdapServiceProvider.authenticate("ann", "ann1");
        try
        {
            LdapServiceProvider.authenticate("ann", "ann2");
            fail("a wrong password is refused");
        }
        catch (LdapAuthenticationException expected)
        {
        }
        try
        {
            // This catch takes any LdapException, while the wrong password above must raise
            // LdapAuthenticationException specifically.
            LdapServiceProvider.authenticate("bob", "bob1");
            fail("an unknown user is refused");
        }
        catch (LdapException expected)
        {
        }
    }
}
