/*
 * Drives the console client as a separate run fed scripted input and checks the text it prints,
 * while the engine that CFEngineServer registers is read over RMI for the expected values. The
 * server starts once for the class, so every test shares one database and one engine, and each
 * test works on a different user. Expected lines are built from the engine's answers and from
 * ITEM_TABLE names rather than from fixed predictions.
 */
package org.valletia.clients.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.rmi.Naming;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.server.CFEngine;
import org.valletia.server.CFEngineServer;
import org.valletia.server.ItemPrediction;

/**
 * The menu of the console client, run as a user runs it, against the engine
 * that CFEngineServer binds on the sample data in the tests' own database.
 */
public class CFEngineClientTest {
	/**
	 * Remote stub shared by all tests, used to read the values the client should have printed.
	 */
	private static CFEngine engine;
	/**
	 * The engine's error rating, which it gives for a rating or prediction it does not have;
	 * checks compare against it instead of a fixed number.
	 */
	private static float err;

	@BeforeClass
	public static void startServer() throws Exception {
		// cf.path names the database created here and is set before main starts the server.
		System.setProperty("cf.path", TestDatabase.create());
		TestDatabase.fillSample();
		CFEngineServer.main(new String[0]);
		// The lookup name must match the one CFEngineServer binds.
		engine = (CFEngine) Naming.lookup("rmi://localhost/cfengine");
		err = engine.getErrRating();
	}

	@AfterClass
	public static void awaitWrites() throws Exception {
		TestDatabase.awaitWrites(engine);
	}

	/** Selects the user by name, gives the lines of the actions menu and exits. */
	private static String session(String user, String lines) throws Exception {
		// Ending on the farewell text shows the client read every scripted line and left through
		// its exit choice; the whole output is the failure message, so a mismatch shows the full
		// session.
		String out = TestDatabase.run("2\n2\n" + user + "\n" + lines + "12\n", CFEngineClient.class.getName());
		assertTrue(out, out.endsWith("Thanks for using the CF Prediction Engine...\n\n"));
		return out;
	}

	private static String name(int item) throws Exception {
		// Expected lines use the name stored in ITEM_TABLE for the item, the same source the
		// client lists from.
		return TestDatabase.value("SELECT ItemName, 0 FROM ITEM_TABLE WHERE ItemID = " + item);
	}

	/** Each prediction as the client numbers and names it. */
	private static void assertListed(String out, ItemPrediction[] predictions) throws Exception {
		// An empty engine answer would let the loop pass without checking anything, so at least
		// one prediction is required.
		assertTrue(predictions.length > 0);
		for (int i = 0; i < predictions.length; i++) {
			int item = predictions[i].getItemID();
			// Example: a first prediction of 3.8 for item 50 must appear as "1. [3.8] <name>
			// (id=50)", the float printed as Java prints it.
			String line = (i + 1) + ". [" + predictions[i].getPrediction() + "] " + name(item) + " (id=" + item + ")\n";
			assertTrue(line, out.contains(line));
		}
	}

	@Test
	public void newUserIsRefusedATakenNameAndThenRates() throws Exception {
		// The taken login bob1 is offered first, so the client must refuse it and then accept
		// newcomer, who logs in and rates item 1 with 5.
		String out = TestDatabase.run("1\nbob1\nnewcomer\n2\n2\nnewcomer\n1\n2\n1\n5\n12\n", CFEngineClient.class.getName());
		assertTrue(out.contains("Error: This login (bob1) is already in use"));
		assertTrue(out.contains("New user's ID 944"));
		// The query over ids above 943 must find only the new row.
		assertEquals("944\tnewcomer\n", TestDatabase.rows("SELECT UserID, UserName FROM USER_TABLE WHERE UserID > 943"));
		assertEquals(5f, engine.getRating(944, 1).getRating(), 0f);
	}

	@Test
	public void endsWhenTheInputEndsAtAPrompt() throws Exception {
		// Only one input line is given, so a later prompt meets end of input; exactly one "Not an
		// integer" shows the client reported it once and stopped rather than repeating.
		String out = TestDatabase.run(10, "2\n", CFEngineClient.class.getName());
		assertEquals(out, 2, out.split("Not an integer").length);
	}

	@Test
	public void ratingIsSetShownAndDeletedWithItemsChosenEveryWay() throws Exception {
		// An item user 11 has not rated, so setting it starts from no rating.
		int item = TestDatabase.unratedItem(11);
		String rating = "leo11 (id=11), " + name(item) + " (id=" + item + "), ";
		// an unknown name, then the id; a rating out of range; Return from the item menu
		String out = session("nobody\nleo11", "1\n1\nNo Such Film\n2\n" + item + "\n7\n4\n"
				+ "3\n1\n" + name(item) + "\n" + "4\n3\n2\n" + item + "\n" + "3\n2\n" + item + "\n" + "3\n4\n");
		assertTrue(out.contains("Error: User name not found."));
		assertTrue(out.contains("Error: No such item exists in our database."));
		// The rating 7 is refused before 4 is accepted.
		assertTrue(out.contains("Only values 1.0 through 5.0 are valid."));
		assertTrue(out.contains(rating + "4.0\n"));
		// The list of all names is expected to start with item 1.
		assertTrue(out.contains("All known item names\n" + name(1) + " (id=1)\n"));
		assertTrue(out.contains("Item deleted"));
		assertTrue(out.contains(rating + "<No Rating>\n"));
		// After the delete through the client, the engine reports the error rating for the pair.
		assertEquals(err, engine.getRating(11, item).getRating(), 0f);
	}

	@Test
	public void ratingListIsSetAndListedByUserAndByItem() throws Exception {
		String out = session("mia12", "2\n2\n2\n4.5\n401\n9\n2\n" + "5\n" + "6\n2\n401\n");
		// The rating 9 in the list is refused with this exact text, so only two entries are added.
		assertTrue(out.contains("Only values between1.0 and 5.0 are valid."));
		assertTrue(out.contains("Done! 2 rating added."));
		assertTrue(out.contains("mia12 (id=12), " + name(2) + " (id=2), 4.5\n"));
		// an item missing from ITEM_TABLE keeps its id
		assertTrue(out.contains("mia12 (id=12), <<No Client-Side Name>> (id=401), 2.0\n"));
		// Item 401 is also listed by item, with mia12 as its only rater.
		assertTrue(out.contains("have rated <<No Client-Side Name>> (id=401) : \nmia12 (id=12)\n1 users have rated"));
	}

	@Test
	public void predictionsShowTheEngineValues() throws Exception {
		String out = session("ned13", "7\n2\n50\n" + "8\n2\n50\n402\n");
		String line = "[" + engine.getPredictedRating(13, 50).getPrediction() + "] " + name(50) + " (id=50)\n";
		// The single prediction for item 50 must stand alone between separator lines, with the
		// value the engine gives for user 13.
		assertTrue(out.contains("=\n" + line + "="));
		// In the list request, item 402, with no name and no rating, follows item 50 directly.
		assertTrue(out.contains(line + "[<No Rating>] <<No Client-Side Name>> (id=402)\n"));
	}

	@Test
	public void recommendationsShowTheEngineTopNAndItsSlices() throws Exception {
		String out = session("olga14", "9\n5\n0\n" + "9\n3\n2\n");
		// The output is cut at the second request's "offset 2" text, so each half is checked
		// against the engine's answer for the same count and offset.
		assertListed(out.substring(0, out.indexOf("offset 2")), engine.getRecommendations(14, 5, 0));
		assertListed(out.substring(out.indexOf("offset 2")), engine.getRecommendations(14, 3, 2));
	}

	@Test
	public void recommendationsByTypeWithTheTypeChosenByNameOrId() throws Exception {
		// The type is asked for first by an unknown name, then as Comedy; next by id with 99
		// refused before 5; the last request gives an empty name.
		String out = session("paul15", "10\n1\nNoSuchType\nComedy\n4\n0\n" + "10\n3\n2\n99\n5\n3\n1\n" + "10\n1\n\n");
		assertTrue(out.contains("All available types:\nunknown (id=0)\nAction (id=1)\n"));
		// Comparing with type 5 ties the name Comedy to that id in the sample data.
		assertListed(out.substring(0, out.indexOf("offset 1")), engine.getRecommendationsByType(15, 4, 0, 5));
		assertListed(out.substring(out.indexOf("offset 1")), engine.getRecommendationsByType(15, 3, 1, 5));
	}
}
