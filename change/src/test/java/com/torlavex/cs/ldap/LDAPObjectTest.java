/*
 * Checks that an LDAPObject built one attribute at a time can be bound through JNDI into an
 * in-memory directory and read back with its values intact. Before each test, a fresh UnboundID
 * server is started on the loopback address with a root entry and an extra admin bind, and a JNDI
 * context is opened to it. Both are closed after the test.
 */
package com.torlavex.cs.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LDAPObjectTest
{
    private InMemoryDirectoryServer server;
    private DirContext context;

    @Before
    public void startDirectory() throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=torlavex,dc=com");
        // Without a schema the server accepts any object class and attribute, such as
        // rdsChangeProject, without definitions.
        config.setSchema(null);
        // Port 0 lets the system pick a free port, so the provider URL reads getListenPort once
        // the server is listening.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addAdditionalBindCredentials("cn=admin", "secret");
        server = new InMemoryDirectoryServer(config);
        // The root entry must exist before the bind so that the new entry beneath it has a parent.
        server.add("dn: dc=torlavex,dc=com", "objectClass: top", "objectClass: domain", "dc: torlavex");
        server.startListening();

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://127.0.0.1:" + server.getListenPort());
        env.put(Context.SECURITY_PRINCIPAL, "cn=admin");
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        // Listing javaSerializedData as binary makes JNDI return its values as byte arrays, which
        // the cast in the test relies on.
        env.put("java.naming.ldap.attributes.binary", "javaSerializedData");
        context = new InitialDirContext(env);
    }

    @After
    public void stopDirectory() throws Exception
    {
        // The client context is closed before the server stops, and shutDown(true) also closes any
        // connections still open.
        context.close();
        server.shutDown(true);
    }

    /**
     * The project security import reads an LDIF entry into an LDAPObject and binds it: repeated
     * attribute lines become values of one attribute and "name:: value" lines are base64.
     */
    @Test
    public void anLdifEntryIsBoundWithItsAttributes() throws Exception
    {
        LDAPObject entry = new LDAPObject();
        entry.setBindSite("cn=Project1,dc=torlavex,dc=com");
        entry.AddAttribute("objectClass", "top", false);
        entry.AddAttribute("objectClass", "rdsChangeProject", false);
        entry.AddAttribute("cn", "Project1", false);
        // The true flag marks this value as base64, so the stored value is checked as raw bytes
        // rather than text.
        entry.AddAttribute("javaSerializedData", "AQID", true);

        String dn = entry.getBindSite();
        context.bind(dn, entry, entry.getAttributes(dn));

        Attributes stored = context.getAttributes(dn);
        assertEquals(2, stored.get("objectClass").size());
        assertEquals("Project1", stored.get("cn").get());
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) stored.get("javaSerializedData").get());
    }
}
