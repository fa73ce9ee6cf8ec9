package org.valletia.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineServer;

/**
 * The test-driver programs, each run as the README runs it on the sample data
 * in the tests' own database: in-process, or over RMI against the engine that
 * CFEngineServer binds here.
 */
public class DriverProgramsTest {
	private static final String POLICY = "-Djava.security.policy=lib/client.policy";

	@BeforeClass
	public static void startServer() throws Exception {
		System.setProperty("cf.path", TestDatabase.create());
		TestDatabase.fillSample();
		CFEngineServer.main(new String[0]);
	}

	@AfterClass
	public static void awaitWrites() throws Exception {
		TestDatabase.awaitWrites((CFEngine) Naming.lookup("rmi://localhost/cfengine"));
	}

	/** Runs a driver and checks it printed each verdict on stdout and stderr, all Pass, and no trace. */
	private static String assertPasses(String[] methods, String... args) throws Exception {
		String out = TestDatabase.run(300, "", args);
		for (int i = 0; i < methods.length; i++)
			assertEquals(out, 2, out.split("------ Pass! " + methods[i] + "\\(\\) Test! ------", -1).length - 1);
		assertFalse(out, out.contains("Fail!"));
		assertFalse(out, out.contains("\tat "));
		return out;
	}

	@Test
	public void componentTestPassesInProcess() throws Exception {
		assertPasses(new String[] {"getRating", "getUserRatingList", "getItemRatingList", "getRatingList"},
				"org.valletia.test.ComponentTest");
	}

	@Test
	public void coreComponentTestPassesInProcess() throws Exception {
		assertPasses(new String[] {"getPredictedRating", "getPredictedRatingList", "getRecommendations",
				"getRecommendationsByType"}, "org.valletia.test.CoreComponentTest");
	}

	@Test
	public void dbComponentTestPassesEachModeInProcess() throws Exception {
		String out = assertPasses(new String[] {"removeRating"}, "org.valletia.test.DBComponentTest", "remove");
		// each of the five single-item cases puts the removed rating back
		assertEquals(out, 6, out.split("\tReset Rating:\tItem ", -1).length);
		assertPasses(new String[] {"setRating"}, "org.valletia.test.DBComponentTest", "add");
		assertPasses(new String[] {"setRatingList"}, "org.valletia.test.DBComponentTest", "addlist");
	}

	@Test
	public void multiThreadTestRunsItsMinuteOverRmi() throws Exception {
		String out = TestDatabase.run(300, "", POLICY, "org.valletia.test.MultiThreadTest", "rmi", "4", "1");
		assertTrue(out, out.contains("Testing for 4 thread. And run 1 minutes."));
		// the memory figures close the run, after the last operation
		assertTrue(out, out.indexOf("Finish threading") > 0 && out.lastIndexOf("Total memory = ") > out.indexOf("Finish threading"));
		assertFalse(out, out.contains("Exception"));
	}

	/** Runs a timed rmi program and checks it ended with the engine's statistics and no trace. */
	private static String runToStatistics(int seconds, String program) throws Exception {
		String out = TestDatabase.run(seconds, "", program);
		assertTrue(out, out.contains("CFEngine Statistics\nAlgorithm: SimplePearsonAlgorithm"));
		assertFalse(out, out.contains("\tat "));
		return out;
	}

	@Test
	public void performanceTestPrintsItsRateAndTheStatistics() throws Exception {
		assertTrue(runToStatistics(300, "org.valletia.test.PerformanceTest").contains("TopN Rate Across All threads: "));
	}

	@Test
	public void resampleTestRunsItsRoundsAndPrintsTheStatistics() throws Exception {
		String out = runToStatistics(1200, "org.valletia.test.ResampleTest");
		assertTrue(out, out.contains("Rating threads: "));
		assertFalse(out, out.contains("Rating threads: 0 per second"));
	}
}
