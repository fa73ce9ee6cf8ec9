/*
 * Checks that the pooling driver answers only its own jdbc:jdc:jdcpool URL, and that a closed
 * connection becomes unusable while its session goes back to the pool. A MySQL session variable
 * shows that the next connect hands back the same session.
 */
package org.valletia.util.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class JDCConnectionDriverTest {

	@Test
	public void closedConnectionsGoBackToThePool() throws Exception {
		JDCConnectionDriver pool = new JDCConnectionDriver(
				"jdbc:mysql://localhost:3306/", "root", "");
		try {
			// A URL other than the pool's gets null back.
			assertNull(pool.connect("jdbc:mysql://localhost:3306/", new Properties()));

			Connection first = pool.connect("jdbc:jdc:jdcpool", new Properties());
			first.createStatement().execute("SET @pooled = 42");
			first.close();
			assertTrue(first.isClosed());
			try {
				first.createStatement();
				throw new AssertionError("a closed connection was still usable");
			} catch (SQLException expected) {
			}

			// the same session comes back, after its check
			Connection second = pool.connect("jdbc:jdc:jdcpool", new Properties());
			ResultSet rs = second.createStatement().executeQuery("SELECT @pooled");
			rs.next();
			assertEquals(42, rs.getInt(1));
			second.close();
		} finally {
			// Removes the pool from DriverManager even if an assertion failed.
			DriverManager.deregisterDriver(pool);
		}
	}
}
