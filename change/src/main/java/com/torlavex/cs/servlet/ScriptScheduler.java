package com.torlavex.cs.servlet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * Servlet whose initialization does nothing.
 *
 */
public class ScriptScheduler
    extends HttpServlet {


    public ScriptScheduler() {
    }


    /**
     * The init method of Servlet
     * @throws ServletException thrown by servlet
     */
    public void init(ServletConfig config) throws ServletException {
    }
}
