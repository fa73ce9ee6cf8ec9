package org.valletia;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.valletia.server.SystemProperties;

/**
 * The tests' own database: created from lib/schema.sql, with a copy of
 * lib/CFServer.properties pointing at it under target/testhome/lib.
 */
public class TestDatabase {
	public static final String NAME = "cfengine_test";
	private static final String SERVER = "jdbc:mysql://localhost:3306/";
	public static final String SETTINGS = "target/testhome/lib/CFServer.properties";

	/**
	 * Drops and recreates the test database from lib/schema.sql, writes the
	 * settings file and loads it into SystemProperties.
	 *
	 * @return the directory to use as cf.path
	 */
	public static String create() throws Exception {
		Connection conn = DriverManager.getConnection(SERVER, "root", "");
		Statement stmt = conn.createStatement();
		// tables are dropped, not the database: pooled connections keep it as their database
		stmt.execute("CREATE DATABASE IF NOT EXISTS " + NAME);
		stmt.execute("USE " + NAME);
		ResultSet rs = conn.createStatement().executeQuery("SHOW TABLES");
		while (rs.next())
			stmt.execute("DROP TABLE " + rs.getString(1));
		String schema = new String(Files.readAllBytes(Paths.get("lib/schema.sql")), "UTF-8");
		String[] statements = schema.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < statements.length; i++)
			if (statements[i].trim().length() > 0)
				stmt.execute(statements[i]);
		conn.close();

		File home = new File("target/testhome");
		new File(home, "lib").mkdirs();
		String settings = new String(Files.readAllBytes(Paths.get("lib/CFServer.properties")), "UTF-8");
		FileWriter out = new FileWriter(SETTINGS);
		out.write(settings.replaceAll("localhost:3306/cfengine\\b", "localhost:3306/" + NAME));
		out.close();
		SystemProperties.loadProperties(SETTINGS);
		return home.getPath();
	}

	/** Loads the tests' settings with one value changed. */
	public static void loadSettings(String name, String value) throws Exception {
		String settings = new String(Files.readAllBytes(Paths.get(SETTINGS)), "UTF-8");
		FileWriter out = new FileWriter("target/testhome/lib/changed.properties");
		out.write(settings.replaceAll("(?m)^" + name.replace(".", "\\.") + "=.*$", name + "=" + value));
		out.close();
		SystemProperties.loadProperties("target/testhome/lib/changed.properties");
	}

	/** The first two columns of the rows of a query, a line each, tab-separated. */
	public static String rows(String query) throws Exception {
		Connection conn = connect();
		ResultSet rs = conn.createStatement().executeQuery(query);
		StringBuffer buf = new StringBuffer();
		while (rs.next())
			buf.append(rs.getString(1)).append('\t').append(rs.getString(2)).append('\n');
		conn.close();
		return buf.toString();
	}

	/** Runs one statement on the tests' database. */
	public static void execute(String sql) throws Exception {
		Connection conn = connect();
		conn.createStatement().execute(sql);
		conn.close();
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(SERVER + NAME, "root", "");
	}
}
