package org.valletia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.valletia.server.CFEngine;
import org.valletia.server.DBList;
import org.valletia.server.SystemProperties;
import org.valletia.util.ConvertMLItemData;
import org.valletia.util.ItemDatabaseCreator;
import org.valletia.util.ItemTypeDatabaseCreator;
import org.valletia.util.RatingDatabaseCreator;
import org.valletia.util.TypeDatabaseCreator;
import org.valletia.util.UserDatabaseCreator;

/**
 * The tests' own database: created from lib/schema.sql, with copies of
 * lib/CFServer.properties and lib/client.properties pointing at it under
 * target/testhome/lib.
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
		conn.close();
		source("lib/schema.sql");

		File home = new File("target/testhome");
		new File(home, "lib").mkdirs();
		String[] files = {"CFServer.properties", "client.properties"};
		for (int i = 0; i < files.length; i++) {
			String settings = new String(Files.readAllBytes(Paths.get("lib", files[i])), "UTF-8");
			FileWriter out = new FileWriter(new File(home, "lib/" + files[i]));
			out.write(settings.replaceAll("localhost:3306/cfengine\\b", "localhost:3306/" + NAME));
			out.close();
		}
		SystemProperties.loadProperties(SETTINGS);
		return home.getPath();
	}

	/** Runs the statements of an SQL file, as the mysql client reads it, on the tests' database. */
	private static void source(String file) throws Exception {
		String sql = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		String[] statements = sql.replaceAll("(?m)^--.*$", "").split(";");
		for (int i = 0; i < statements.length; i++)
			if (statements[i].trim().length() > 0)
				execute(statements[i]);
	}

	/** Fills the tables from the sample data as the README's fill sequence does. */
	public static void fillSample() throws Exception {
		File dir = new File("target/sample");
		dir.mkdirs();
		Files.copy(Paths.get("lib/data/u.item"), Paths.get(dir + "/u.item"), StandardCopyOption.REPLACE_EXISTING);
		ConvertMLItemData.main(new String[] {dir.getPath()});
		ItemTypeDatabaseCreator.createItemTypeDBFromFile(dir + "/itemtype.txt", "item_type_table");
		RatingDatabaseCreator.createRatingDBFromFile("lib/data/u.data", "rating_table");
		UserDatabaseCreator.createUserDBFromFile("lib/data/users.dat", "USER_TABLE");
		ItemDatabaseCreator.createItemDBFromFile("lib/data/items.dat", "ITEM_TABLE");
		TypeDatabaseCreator.createTypeDBFromFile("lib/data/types.dat", "TYPE_TABLE");
		source("lib/data/itemdb.sql");
		execute("UPDATE id_table SET LastID = 943 WHERE IdName = 'UserID'");
		execute("UPDATE id_table SET LastID = 400 WHERE IdName = 'ItemID'");
	}

	/**
	 * Starts a program of the project in its own JVM with cf.path at the
	 * tests' home, printing to the output file.
	 */
	public static Process start(File output, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "-Dcf.path=target/testhome"));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	/** Runs a program with the given input to its end (30 seconds at most) and returns what it printed. */
	public static String run(String input, String... args) throws Exception {
		return run(30, input, args);
	}

	/** Runs a program with the given input, for the given seconds at most, and returns what it printed. */
	public static String run(int seconds, String input, String... args) throws Exception {
		File output = File.createTempFile("run", ".txt", new File("target"));
		Process process = start(output, args);
		process.getOutputStream().write(input.getBytes("UTF-8"));
		process.getOutputStream().close();
		if (!process.waitFor(seconds, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
		// the last megabyte: a long run ends with its figures; one left prompting without end stays bounded
		RandomAccessFile in = new RandomAccessFile(output, "r");
		byte[] printed = new byte[(int) Math.min(in.length(), 1 << 20)];
		in.seek(in.length() - printed.length);
		in.readFully(printed);
		in.close();
		output.delete();
		return new String(printed, "UTF-8");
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

	/** Waits for an engine's queued writes: the last write queued reaches the database after all the others. */
	public static void awaitWrites(CFEngine engine) throws Exception {
		engine.setRating(5000, 1, 1);
		DBList.flush();
		awaitRows("SELECT ItemID, CAST(Rating AS SIGNED) FROM rating_table WHERE UserID = 5000", "1\t1\n");
	}

	/** Waits up to ten seconds for the queued writes to give the expected rows. */
	public static void awaitRows(String query, String expected) throws Exception {
		for (int i = 0; i < 100 && !rows(query).equals(expected); i++)
			Thread.sleep(100);
		assertEquals(expected, rows(query));
	}

	/** The first column of the first row a query gives on the tests' database. */
	public static String value(String query) throws Exception {
		return rows(query).split("\t")[0];
	}

	/** The lowest item id in the ratings that the user has not rated. */
	public static int unratedItem(int user) throws Exception {
		return Integer.parseInt(value("SELECT MIN(ItemID), 0 FROM rating_table WHERE ItemID NOT IN "
				+ "(SELECT ItemID FROM rating_table WHERE UserID = " + user + ")"));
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
