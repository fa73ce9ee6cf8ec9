package org.valletia;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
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

	/**
	 * Drops and recreates the test database from lib/schema.sql, writes the
	 * settings file and loads it into SystemProperties.
	 *
	 * @return the directory to use as cf.path
	 */
	public static String create() throws Exception {
		Connection conn = DriverManager.getConnection(SERVER, "root", "");
		Statement stmt = conn.createStatement();
		stmt.execute("DROP DATABASE IF EXISTS " + NAME);
		stmt.execute("CREATE DATABASE " + NAME);
		stmt.execute("USE " + NAME);
		String schema = new String(Files.readAllBytes(Paths.get("lib/schema.sql")), "UTF-8");
		String[] statements = schema.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < statements.length; i++)
			if (statements[i].trim().length() > 0)
				stmt.execute(statements[i]);
		conn.close();

		File home = new File("target/testhome");
		new File(home, "lib").mkdirs();
		String settings = new String(Files.readAllBytes(Paths.get("lib/CFServer.properties")), "UTF-8");
		File file = new File(home, "lib/CFServer.properties");
		FileWriter out = new FileWriter(file);
		out.write(settings.replaceAll("localhost:3306/cfengine\\b", "localhost:3306/" + NAME));
		out.close();
		SystemProperties.loadProperties(file.getPath());
		return home.getPath();
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(SERVER + NAME, "root", "");
	}
}
