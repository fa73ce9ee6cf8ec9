/*
 * Starts the server as its own process logging to a file, queues one rating over RMI, then runs
 * the Exit client and checks the server process ends only after that rating is stored.
 */
package org.valletia.clients.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineServer;

/**
 * Exit against a server started as the README starts it, in its own JVM.
 */
public class ExitTest {

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void exitEndsTheServerAfterItsQueuedWritesReachTheDatabase() throws Exception {
		System.setProperty("cf.path", TestDatabase.create());
		TestDatabase.fillSample();
		File log = new File("target/exit-server.txt");
		Process server = TestDatabase.start(log, CFEngineServer.class.getName());
		// Polls the log every 100 ms, at most 300 times (about 30 seconds), until the server
		// reports it is ready.
		for (int i = 0; i < 300 && !read(log).contains("Waiting for requests from clients..."); i++)
			Thread.sleep(100);
		((CFEngine) Naming.lookup("rmi://localhost/cfengine")).setRating(20, 401, 3);

		TestDatabase.run("", "-Djava.security.policy=lib/client.policy", Exit.class.getName());
		assertTrue(server.waitFor(30, TimeUnit.SECONDS));
		// The log line and the stored row 401 rated 3 for user 20 show the queued write reached
		// the database before the process ended.
		assertTrue(read(log).contains("Processing pending DB accesses..."));
		assertEquals("401\t3\n", TestDatabase.rows("SELECT ItemID, CAST(Rating AS SIGNED) FROM rating_table WHERE UserID = 20"
				+ " AND ItemID = 401"));
	}
}
