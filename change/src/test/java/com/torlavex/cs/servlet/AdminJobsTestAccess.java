package com.torlavex.cs.servlet;

/** AdminJobsTest's server, for the admin tests of other packages. */
public class AdminJobsTestAccess {
	public static void start() throws Exception {
		AdminJobsTest.copyWebInf();
		AdminJobsTest.startServer();
	}

	public static void stop() throws Exception {
		AdminJobsTest.stop();
	}
}
