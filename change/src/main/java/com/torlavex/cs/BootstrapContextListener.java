package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

@Version("@(#) %full_filespec: BootstrapContextListener.java,17:java:W#1 %")
public class BootstrapContextListener implements ServletContextListener {
    /**
     * Obtains a given init param, or else throws a FATAL runtime exception.
     */
    private static String getInitParamOrDie(ServletContext ctx, String param) {
        final String val = ctx.getInitParameter(param);
        if (val == null) {
            final String errmsg = "FATAL: web.xml is missing " + "init param " + param;
            ctx.log(errmsg);
            throw new RuntimeException(errmsg);
        }
        return val;
    }

    public void contextInitialized(ServletContextEvent e) {
        // help prevent accidental GUI popup e.g. service thread dies...
        System.setProperty("java.awt.headless", "true");

        // Normal execution...
        final ServletContext ctx = e.getServletContext();

        // getRealPath returns null when the application is served from an unexpanded archive.
        PTUtility.setChangeHome(e.getServletContext().getRealPath(""));

        final File change_home = new File(PTUtility.getChangeHome());

        // Custom init params from web.xml...

        final File ccm_home = new File(getInitParamOrDie(ctx, "ccm_home"));

        final String protocol = getInitParamOrDie(ctx, "protocol"); // e.g. 'http' or
                                                                    // 'https'

        // Context root: use getContextPath where available, otherwise the
        // servlet context name, and as a last resort the init param.
        String contextRoot;
        // getContextPath exists only from Servlet 2.5; older containers fail with an Error, not an
        // Exception, hence Throwable.
        try {
            contextRoot = ctx.getContextPath(); // 2.5+
        } catch (final Throwable t) {
        	contextRoot = ctx.getServletContextName(); // pre-2.5
        }
        // Null from either call falls back to the required init param.
        if (contextRoot == null) { // revert to init param
            contextRoot = getInitParamOrDie(ctx, "context"); // e.g. '/ChangeAgtDemo'
        }
        // The JSPs can't access the ServletContext directly EL can't call
        // methods
        // so we store it as a context attribute here so that JSP scripts and
        // tags have access to the context root...
        ctx.setAttribute("contextRoot", contextRoot);

        // The JSPs can't access the ServletContext directly EL can't call
        // methods
        // so we store it as a context attribute here so that JSP scripts
        // have access to the protocol setting...
        ctx.setAttribute("isSslEnabled", "https".equalsIgnoreCase(protocol));

        // A non-numeric port throws NumberFormatException and stops startup.
        final int port = Integer.parseInt(getInitParamOrDie(ctx, "port")); // e.g.
                                                                           // 8443
        final String appVersion = ctx.getServerInfo(); // e.g. 'Apache Tomcat/6.0.9'

        // A missing hostname is passed on as an empty string.
        String hostname = ctx.getInitParameter("hostname"); // optional
        if (hostname == null) {
            hostname = "";
        }

        // Startup the bootstrap manager...
        Bootstrap.startup(change_home, ccm_home, appVersion, protocol, hostname, port,
        		contextRoot);

        // Setup the server type attributes
        final ServerTypeService sts = ServiceLocator.getServerTypeService();
        ctx.setAttribute("isCentralServer", sts.isCentralServer());
        ctx.setAttribute("isRemoteServer", sts.isRemoteServer());
        ctx.setAttribute("isStandAloneServer", sts.isStandAloneServer());
    }

    /**
     * Mirrors contextInitialized; Bootstrap.shutdown is the only teardown here.
     */
    public void contextDestroyed(ServletContextEvent e) {
        Bootstrap.shutdown();
    }
}
