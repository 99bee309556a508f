/*
 * Supplies pooled JDBC connections to one Informix database described by host, port, server and
 * database name given at construction. setupPooling builds the connection URL and hands it, with
 * the username, decrypted password and pool limits, to the inherited initializePool. getConnection
 * then draws from the inherited dataSource field. All other accessors return the constructor's
 * values unchanged, except the Oracle ones, which throw.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;

import java.sql.Connection;
import java.sql.SQLException;

@Version("%full_filespec: InformixDataSource.java,4:java:W#1 %")
public class InformixDataSource extends AbstractDataSource {

	/**
	 * Driver class handed to initializePool; if it cannot be loaded, setupPooling turns the
	 * ClassNotFoundException into an SQLException.
	 */
	private final static String DRIVER_NAME = "com.informix.jdbc.IfxDriver";

	private final String username;
	private final String password;
	private final String databaseHostName;
	private final int port;
	private final String databaseServerName;
	private final String databaseName;
	/**
	 * Not part of the JDBC URL; used only in the setupPooling error message and returned by
	 * getChangeDatabasePath.
	 */
	private final String changeDatabasePath;

	/**
	 * Pool limits are passed to initializePool as given and echoed by the getters; no range check
	 * is made here.
	 */
	private final int maxIdle;
	private final int maxActive;
	private final long waitTimeMs;

	public InformixDataSource(final String username, final String password, final String databaseHostName, final int port,
			final String databaseServerName, final String databaseName, final String changeDatabasePath, final int maxIdle, final int maxActive,
			final long waitTimeMs) {

		this.username = username;
		this.password = password;
		this.databaseHostName = databaseHostName;
		this.port = port;
		this.databaseServerName = databaseServerName;
		this.databaseName = databaseName;
		this.changeDatabasePath = changeDatabasePath;

		this.maxIdle = maxIdle;
		this.maxActive = maxActive;
		this.waitTimeMs = waitTimeMs;

	}

	@Override
	public void setupPooling() throws SQLException {
		final String url = "jdbc:informix-sqli://" + databaseHostName + ":" + port + "/" + databaseName + ":INFORMIXSERVER=" + databaseServerName;

		try {
			// The stored password is decrypted only for the pool. getPassword() still returns the
			// stored form.
			initializePool(DRIVER_NAME, url, username, getDecryptedPassword(password), maxIdle, maxActive, waitTimeMs);
		} catch (ClassNotFoundException e) {
			// A driver class that cannot be loaded is reported as SQLException, naming the change
			// database path rather than the URL.
			throw new SQLException("Failed to create JDBC connection to database: " + changeDatabasePath, e);
		}

	}

	@Override
	public Connection getConnection() throws SQLException {
		// Passes null credentials; the two-argument overload does not read them.
		return getConnection(null, null);
	}

	@Override
	public Connection getConnection(final String username, final String password) throws SQLException {
		// The supplied credentials are ignored; every connection comes from the pool built with
		// the constructor's credentials.
		return dataSource.getConnection();
	}

	@Override
	public String getUsername() {
		return username;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public String getHostname() {
		return databaseHostName;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getOracleSid() {
		// This source is Informix only, so Oracle-specific accessors always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getChangeDatabasePath() {
		return changeDatabasePath;
	}

	@Override
	public boolean isInformixDatabase() {
		// Together with the Oracle getters that throw, true tells callers to use
		// getInformixDatabaseName and getInformixServerName.
		return true;
	}

	@Override
	public String getInformixDatabaseName() {
		return databaseName;
	}

	@Override
	public String getInformixServerName() {
		return databaseServerName;
	}

	@Override
	public String getOracleDatabaseName() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getMaxIdleConnections() {
		return maxIdle;
	}

	@Override
	public int getMaxActiveConnections() {
		return maxActive;
	}

	@Override
	public long getSessionWaitTimeMs() {
		return waitTimeMs;
	}

}
