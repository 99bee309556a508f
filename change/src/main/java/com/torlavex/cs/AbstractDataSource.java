package com.torlavex.cs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PasswordManager;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Base class for all data sources. Has code to initialize connection pooling.
 */
@Version("%full_filespec: AbstractDataSource.java,4:java:W#1 %")
public abstract class AbstractDataSource implements DataSource {
    /**
     * Built by initializePool and null until a subclass's setupPooling calls it; connections are
     * meant to come from here, not from this class.
     */
    protected PoolingDataSource dataSource;
    /**
     * Kept next to dataSource so the pool itself can be reached later, for example to clear it.
     */
    protected GenericObjectPool pool;

    /**
     * The following methods are not supported.
     */
    @Override
    public Connection getConnection() throws SQLException {
        // These throw the unchecked UnsupportedOperationException, not SQLException, so a catch
        // for SQLException will not stop it.
        throw new UnsupportedOperationException();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public java.util.logging.Logger getParentLogger() {
        throw new UnsupportedOperationException();
    }

    /**
     * A new PasswordManager is made on each call; decryption failures are rewrapped as
     * SQLException so setupPooling callers handle one checked type.
     */
    protected String getDecryptedPassword(String encryptedPassword) throws SQLException {
        try {
            PasswordManager pm = new PasswordManager();
            return pm.decrypt(encryptedPassword);
        } catch (ChangeRuntimeException e) {
            throw new SQLException(e);
        }
    }

    // -------------------------------------------------------------------------------
    // ---------------------- abstract methods to be overridden ----------------------
    // -------------------------------------------------------------------------------
    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getHostname();

    public abstract int getPort();

    public abstract String getInformixServerName();

    public abstract String getInformixDatabaseName();

    public abstract String getOracleSid();

    public abstract String getOracleDatabaseName();

    public abstract String getChangeDatabasePath();

    public abstract boolean isInformixDatabase();

    public abstract int getMaxIdleConnections();

    public abstract int getMaxActiveConnections();

    public abstract long getSessionWaitTimeMs();

    public abstract void setupPooling() throws SQLException;
    
    /**
     * The driver class is loaded first so DriverManager can resolve url; if loading fails, both
     * fields keep their old values.
     */
    protected void initializePool(String driverClassName, String url, String username, String password, int minIdle, int maxActive, long maxWait) throws ClassNotFoundException{
        // setup the JDBC Driver
        Class.forName(driverClassName);
        
        // Created without an object factory; the PoolableConnectionFactory below installs itself
        // here, with no validation query, read-only off and auto-commit on.
        GenericObjectPool connPoolFactory = new GenericObjectPool(null);
        connPoolFactory.setMinIdle(minIdle);
        // allow a total of N connections to be made in the pool
        connPoolFactory.setMaxActive(maxActive);
        // block when the pool is exhausted until a connection frees up or maxWait elapses
        connPoolFactory.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        // In milliseconds; with the blocking action, a value of zero or less waits without limit.
        connPoolFactory.setMaxWait(maxWait);
        this.pool = connPoolFactory;
        // save a reference to the Pool so it can be cleared when needed
        
        DriverManagerConnectionFactory connFactory = new DriverManagerConnectionFactory(url, username, password);
        
        // registers itself as the object factory of the pool
        new PoolableConnectionFactory(connFactory, connPoolFactory, null, null, false, true);
        
        // Setup the Pooling Datasource (using the Connection Pool)
        this.dataSource = new PoolingDataSource(connPoolFactory);

        
    }
}
