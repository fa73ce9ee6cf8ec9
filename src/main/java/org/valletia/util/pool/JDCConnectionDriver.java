package org.valletia.util.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * class JDCConnectionDriver - SQL connection pool.</br></br>
 *
 * A JDBC driver that registers itself with DriverManager and answers the URL
 * jdbc:jdc:jdcpool with connections to the real database URL given to its
 * constructor. Closing such a connection gives it back to the pool; an idle
 * connection is checked before it is handed out again. Connections in use are
 * never taken back.
 *
 */
public class JDCConnectionDriver implements Driver {

	public static final String URL = "jdbc:jdc:jdcpool";
	// seconds to wait for an idle connection to answer its check
	private static final int VALIDATION_TIMEOUT = 5;

	private String url;
	private String user;
	private String password;
	// real connections given back and ready to be leased again
	private Vector idle = new Vector();

	/**
	 * Creates the pool and registers it with DriverManager.
	 *
	 * @param url  -  JDBC URL of the real database
	 * @param user  -  database user
	 * @param password  -  database password
	 * @throws SQLException  if DriverManager refuses the driver
	 */
	public JDCConnectionDriver(String url, String user, String password)
			throws SQLException {
		this.url = url;
		this.user = user;
		this.password = password;
		DriverManager.registerDriver(this);
	}

	/**
	 * Leases a pooled connection, or returns null for any URL other than
	 * jdbc:jdc:jdcpool, so that DriverManager goes on to the other drivers.
	 */
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		return (Connection) Proxy.newProxyInstance(
			Connection.class.getClassLoader(),
			new Class[] { Connection.class },
			new PooledConnection(lease()));
	}

	// an idle connection that still answers, or a new one
	private Connection lease() throws SQLException {
		while (true) {
			Connection conn;
			synchronized (idle) {
				if (idle.isEmpty())
					break;
				conn = (Connection) idle.remove(idle.size() - 1);
			}
			try {
				if (conn.isValid(VALIDATION_TIMEOUT))
					return conn;
				conn.close();
			} catch (SQLException e) {
				// a dead connection is dropped
			}
		}
		return DriverManager.getConnection(url, user, password);
	}

	/**
	 * Gives the real connection behind a pooled one back to the pool once; the
	 * pooled connection then acts as closed.
	 */
	private class PooledConnection implements InvocationHandler {
		private Connection conn;

		PooledConnection(Connection conn) {
			this.conn = conn;
		}

		public synchronized Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			String name = method.getName();
			if (name.equals("close")) {
				if (conn != null && !conn.isClosed())
					idle.add(conn);
				conn = null;
				return null;
			}
			if (name.equals("isClosed"))
				return Boolean.valueOf(conn == null || conn.isClosed());
			if (name.equals("equals"))
				return Boolean.valueOf(proxy == args[0]);
			if (name.equals("hashCode"))
				return Integer.valueOf(System.identityHashCode(proxy));
			if (conn == null)
				throw new SQLException("Connection is closed");
			try {
				return method.invoke(conn, args);
			} catch (InvocationTargetException e) {
				throw e.getTargetException();
			}
		}
	}

	public boolean acceptsURL(String url) {
		return URL.equals(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
