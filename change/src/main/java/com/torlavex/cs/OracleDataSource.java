/*
 * Holds the Oracle connection settings and builds a pooled connection source from them.
 * setupPooling is the step here that starts the pool, passing the thin-driver URL, the decrypted
 * password and the pool limits to the inherited initializePool. getConnection then draws from the
 * inherited dataSource. Each connection it returns has its session schema switched to the
 * configured Oracle database name, when one is set. The Informix queries either throw or report
 * false.
 */
package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

@Version("%full_filespec: OracleDataSource.java,3:java:W#1 %")
public class OracleDataSource extends AbstractDataSource {
  private static final String DRIVER_NAME = "oracle.jdbc.driver.OracleDriver";
	
  private final String username;
  private final String password;
  private final String databaseHostName;
  private final int port;
  private final String sid;
  private final String changeDatabasePath;
  private final int maxIdle;
  private final int maxActive;
  private final long waitTimeMs;
  private final String oracleDatabaseName;
  
  /**
   * databaseName is the host name and is stored as databaseHostName. oracleDatabaseName is the
   * schema applied to each session, and null leaves each session's schema unchanged.
   */
  public OracleDataSource(String username, String password, String databaseName, int port, String oracleSid, String changeDatabasePath, String oracleDatabaseName, int maxIdle, int maxActive, long waitTimeMs) {
    this.username = username;
    this.password = password;
    this.databaseHostName = databaseName;
    this.port = port;
    this.sid = oracleSid;
    this.changeDatabasePath = changeDatabasePath;
    this.oracleDatabaseName = oracleDatabaseName;
    this.maxIdle = maxIdle; 
    this.maxActive = maxActive;
    this.waitTimeMs =  waitTimeMs;
  }

  public void setupPooling() throws SQLException {
    // Builds the URL in host:port:SID form, so host db1, port 1521 and SID ORCL give
    // jdbc:oracle:thin:@db1:1521:ORCL.
    String url = "jdbc:oracle:thin:@" + 
       databaseHostName + ":" + 
       port + ":" + sid;
    try {
      // The password is decrypted only here, and getPassword returns the stored form.
      initializePool(DRIVER_NAME, url, username, getDecryptedPassword(password), maxIdle, maxActive, waitTimeMs);
    } catch (ClassNotFoundException e) {
      // A missing driver class is rethrown as an SQLException naming the change database path, so
      // callers handle one exception type.
      throw new SQLException("Failed to create JDBC connection to database: " + changeDatabasePath, e);
    }
  }

  public Connection getConnection() throws SQLException {
    return getConnection(null, null);
  }

  /**
   * The given user name and password are ignored, and every connection comes from the pool.
   */
  public Connection getConnection(String userName, String pwd) throws SQLException {
    Connection conn =  dataSource.getConnection();
    
    // switch the session to the configured schema
    boolean ok = false;
    try {
      Statement stmt = conn.createStatement();
      try {
        if (oracleDatabaseName != null)
          stmt.executeUpdate("alter session set current_schema=" + oracleDatabaseName);
      } finally {
        stmt.close();
      }
      // ok is set only after the schema switch and the statement close succeed. Otherwise the
      // finally block closes the connection, so a failed setup does not leak it, and the original
      // exception still propagates.
      ok = true;
    } finally {
      if (!ok) {
        try {
          // A failure to close is swallowed so it cannot hide the original error.
          conn.close();
        } catch (SQLException ignored) {
        }
      }
    }
    
    return conn;
  }
  
  // ======= Informix Specific stuff
  
  public String getInformixDatabaseName() {
    throw new UnsupportedOperationException();
  }

  public String getInformixServerName() {
    throw new UnsupportedOperationException();
  }

  public boolean isInformixDatabase() {
    return false;
  }
  
  // ===== Oracle Only stuff

  public String getOracleDatabaseName() {
    return this.oracleDatabaseName;
  }

  public String getOracleSid() {
    return this.sid;
  }

  // ===== general availability stuff
  public String getChangeDatabasePath() {
    return this.changeDatabasePath;
  }

  public String getHostname() {
    return databaseHostName;
  }

  public String getPassword() {
    return password;
  }

  public int getPort() {
    return port;
  }

  public String getUsername() {
    return username;
  }

  public int getMaxIdleConnections() {
    return maxIdle;
  }

  public int getMaxActiveConnections() {
    return maxActive;
  }

  public long getSessionWaitTimeMs() {
    return waitTimeMs;
  }

}
