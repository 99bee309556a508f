package com.torlavex.cs.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.Settings;
import com.torlavex.standin.directory.DirectoryServer;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The directory jobs through the project's own TDSService, connected the way the web application
 * connects: the stand-in directory server on a free loopback port, and the application's own
 * wsconfig settings (rds_config.xml naming that server, pt.cfg) in a run area of its own.
 */
public class TDSServiceTest
{
    private static InMemoryDirectoryServer server;
    private static CacheManager cacheManager;
    private static Path root;

    @BeforeClass
    public static void startDirectoryAndPointTheAppAtIt() throws Exception
    {
        server = DirectoryServer.start(0);

        root = Files.createTempDirectory("tdsservice");
        Path wsconfig = root.resolve("WEB-INF").resolve("wsconfig");
        FileUtils.copyDirectory(new File("src/main/webapp/WEB-INF/wsconfig"), wsconfig.toFile());
        Path rdsConfig = wsconfig.resolve("rds_config.xml");
        String settings = new String(Files.readAllBytes(rdsConfig), StandardCharsets.UTF_8);
        Files.write(rdsConfig, settings.replaceFirst(":10389<", ":" + server.getListenPort() + "<").getBytes(StandardCharsets.UTF_8));

        // What Bootstrap.startup sets up before the directory is first used.
        PTUtility.setRootDir(root.toString());
        PTUtility.setSystemData(new SystemData(wsconfig.resolve("pt.cfg").toFile()));
        PTUtility.setStringProvider(StringBundle.getDefault());
        ServiceLocator.setAppSettings(new Settings(new File(PTUtility.getSystemDir()), Settings.APP_FILENAME));
        // Its own cache manager, whose disk store (the profile cache persists) stays in the run area.
        cacheManager = new CacheManager(new Configuration().name("TDSServiceTest")
            .diskStore(new DiskStoreConfiguration().path(root.resolve("cache").toString())));
        ServiceLocator.setCacheManager(cacheManager);
    }

    @AfterClass
    public static void stopDirectory() throws IOException
    {
        if (cacheManager != null)
            cacheManager.shutdown();
        if (server != null)
            server.shutDown(true);
        if (root != null)
        {
            FileUtils.deleteDirectory(root.toFile());
        }
    }

    /**
     * The application connects with the account its settings name, finds a seeded user with the
     * profile values, checks passwords on the login path and lists the user's groups, nested ones
     * included.
     */
    @Test
    public void theAppFindsAndAuthenticatesADirectoryUser() throws Exception
    {
        assertNotNull("connected with rds_config.xml", TDSClient.getInstance().getTdsCtx());

        Map<String, String> profile = TDSService.getUserProfile("alice");
        assertEquals("Alice", profile.get("user_first_name"));
        assertEquals("Archer", profile.get("user_last_name"));
        assertEquals("alice@localhost", profile.get("user_email"));
        // as the profile cache thread reads it: the mapped attributes, keyed by the change user name
        assertEquals(profile, TDSService.getLdapUsersProfilesMap(TDSService.getLdapUsers("tdsSYNERGYUserName=alice")).get("alice"));
        assertEquals(Arrays.asList("alice", "bob", "carol"), TDSService.getMasterUserList(true));

        TDSUser alice = LdapCacheService.authenticateUser("alice", "alice123");
        assertEquals("alice", alice.getAttrIdVal("tdsSYNERGYUserName"));
        try
        {
            LdapCacheService.authenticateUser("alice", "bob123");
            fail("a wrong password is refused");
        }
        catch (LoginException e)
        {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof TDSInvalidCredentialsException);
        }

        assertEquals(Arrays.asList("Developers", "Engineering"), TDSService.getTDSUsersGroups("alice"));
        assertEquals(Arrays.asList("Engineering"), TDSService.getTDSUsersGroups("carol"));
    }

    /**
     * User names go into the directory's filters as plain values: a name with filter characters
     * matches nobody, and only the names of directory users are kept.
     */
    @Test
    public void userNamesAreMatchedLiterally() throws Exception
    {
        assertTrue(TDSService.getUserProfile("*").isEmpty());
        assertTrue(TDSService.getTDSUsersGroups("a*").isEmpty());
        assertEquals(Collections.singleton("bob"),
            TDSService.stripUnknownUsers(Arrays.asList("bob", "dave", "*", "carol)(uid=*")));
    }
}
