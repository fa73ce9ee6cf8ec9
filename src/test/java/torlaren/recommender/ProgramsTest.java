/*
 * Runs the torlaren programs in separate JVMs against the sample data loaded once into the test
 * database, and checks their printed output, the files they write, and the database rows behind
 * them. run() fails a test whenever the output mentions an exception. A few tests call classes
 * directly, either to check descriptor weights or to run the experiments with an algorithm that
 * cannot predict ratings. The dataset tests run DatasetSetup themselves, so they do not depend on
 * the order in which tests run.
 */
package torlaren.recommender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.valletia.TestDatabase;
import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.SimplePearsonAlgorithm;
import org.valletia.algorithms.TestStats;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;

import torlaren.recommender.algorithms.symbolic.ItemRatingComparable;
import torlaren.recommender.algorithms.symbolic.ModalSymbolicDescriptor;
import torlaren.recommender.server.descriptor.TextualDescriptor;
import torlaren.recommender.test.CoreAlgorithmTest;
import torlaren.recommender.test.DatasetSetup;
import torlaren.recommender.test.ExperimentalDataset;

/**
 * The torlaren programs, each run as the README runs it on the sample data in
 * the tests' own database.
 */
public class ProgramsTest {
	private static final String LIB = "target/testhome/lib/";
	/** The users DatasetSetup takes: those with at least 100 ratings. */
	private static final String HEAVY_USERS =
			"SELECT COUNT(*), 0 FROM (SELECT UserID FROM rating_table GROUP BY UserID HAVING COUNT(*) >= 100) u";

	@BeforeClass
	public static void fillDatabase() throws Exception {
		System.setProperty("cf.path", TestDatabase.create());
		TestDatabase.fillSample();
	}

	private static String run(String... args) throws Exception {
		String out = TestDatabase.run(300, "", args);
		// The output is passed as the assertion message, so a failure shows what the program
		// printed.
		assertFalse(out, out.contains("Exception"));
		return out;
	}

	@Test
	public void dataItemManagerCachesTheFirstTenItems() throws Exception {
		String out = run("torlaren.recommender.server.DataItemManager");
		assertTrue(out, out.contains("Time to caching elements from id 1 to id 10 = "));
		assertTrue(out, out.contains("Data Item Manager Started"));
	}

	@Test
	public void modalSymbolicObjectPrintsTheObjectsAndTheirSimilarities() throws Exception {
		String out = run("torlaren.recommender.algorithms.symbolic.ModalSymbolicObject");
		// Reading the runtime from t_movie means the expected text follows the sample data instead
		// of a fixed value.
		String runtime = TestDatabase.value("SELECT runtime, 0 FROM t_movie WHERE id = 20");
		assertTrue(out, out.contains("------------ Item 20 ------------\nRuntime: " + runtime + "\n"));
		assertTrue(out, out.contains("------------ Modal symbolic object ------------\n"));
		assertTrue(out, out.contains("Runtime: {" + runtime + ": 1.0} *obs: non-normalized and without idf\n"));
		assertTrue(out, out.contains("Similarity beetwen ob1 e ob1 = 1.0\nSimilarity beetwen ob2 e ob2 = 1.0\n"));
		assertFalse(out, out.contains("ModalSymbolicObject@"));
	}

	@Test
	public void textualDescriptorsAddTheWeightsOfSharedTerms() {
		ModalSymbolicDescriptor plot = new ModalSymbolicDescriptor(new TextualDescriptor("plot", "storm ship"));
		plot.add(new TextualDescriptor("plot", "storm"));
		// The expected weights fit each term getting 1 divided by its text's term count: storm
		// gets 0.5 + 1.0 and ship gets 0.5.
		assertTrue(plot.toString(), plot.toString().contains("{ship: 0.5 , storm: 1.5}"));
	}

	@Test
	public void stringProcessingPrintsTheStopWords() throws Exception {
		String out = run("torlaren.recommender.util.StringProcessing").trim();
		int words = Files.readAllLines(Paths.get("lib/stoplist.txt")).size();
		assertTrue(out, out.startsWith("[") && out.endsWith("]") && out.contains("the"));
		// The printed list must have one entry per line of stoplist.txt, with entries separated by
		// ", ".
		assertEquals(out, words, out.split(", ").length);
	}

	@Test
	public void contentBoostedCollabStoresThePseudoRatingMatrixAndReadsItBack() throws Exception {
		File file = new File(LIB + "pseudoRatingMatrix.dat");
		// Deleted so that the first run has to compute and store the matrix and the second run has
		// to load it.
		file.delete();
		String out = run("torlaren.recommender.algorithms.symbolic.ContentBoostedCollabAlgorithm");
		assertTrue(out, out.contains("Pseudo rating matrix stored in file."));
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
		Hashtable matrix = (Hashtable) in.readObject();
		in.close();
		// There is one entry per user of the sample data, and user 50 has 400 items.
		assertEquals(943, matrix.size());
		// user 50: each item once, the own ratings as they are, the others estimated on the scale
		Set vector = (Set) matrix.get(new Integer(50));
		assertEquals(400, vector.size());
		int own = 0;
		for (Iterator iter = vector.iterator(); iter.hasNext();) {
			ItemRatingComparable rating = (ItemRatingComparable) iter.next();
			assertTrue(rating.getRating() >= 1 && rating.getRating() <= 5);
			// Ratings that were not estimated must appear in rating_table with the same item and
			// value.
			if (!rating.isEstimated()) {
				own++;
				assertEquals("1", TestDatabase.value("SELECT COUNT(*), 0 FROM rating_table WHERE UserID = 50 AND ItemID = "
						+ rating.getItemID() + " AND Rating = " + rating.getRating()));
			}
		}
		// Every rating of user 50 has to show up as not estimated.
		assertEquals(TestDatabase.value("SELECT COUNT(*), 0 FROM rating_table WHERE UserID = 50"), "" + own);

		out = run("torlaren.recommender.algorithms.symbolic.ContentBoostedCollabAlgorithm");
		assertTrue(out, out.contains("Pseudo rating matrix loaded."));
		assertFalse(out, out.contains("Pseudo rating matrix stored in file."));
	}

	@Test
	public void testaAlgoritimosRecommendsUnratedItemsByEachAlgorithm() throws Exception {
		// Fills user_info with entropy values before the algorithms run.
		run("org.valletia.util.CalcUserInfo", "entropy");
		String out = run("torlaren.recommender.algorithms.symbolic.TestaAlgoritimos");
		String[] names = {"SimplePearsonAlgorithm", "ModalSymbolicAlgorithm", "CollabModalAlgorithm"};
		String[] parts = out.split("\nBest predictions for user 50 using ");
		// The split gives the text before the first header plus one part per algorithm, so 4 parts
		// means 3 sections.
		assertEquals(out, 4, parts.length);
		for (int i = 0; i < names.length; i++) {
			assertTrue(out, parts[i + 1].startsWith(names[i]));
			Matcher item = Pattern.compile("\nItem (\\d+) - grade ([0-9.]+)").matcher(parts[i + 1]);
			int found = 0;
			// last starts at 5 and each grade becomes the new limit, so grades must stay in the
			// range 1 to 5 and never rise.
			for (float last = 5; item.find(); found++) {
				float grade = Float.parseFloat(item.group(2));
				assertTrue(out, grade >= 1 && grade <= last);
				last = grade;
				// Every recommended item has to be one that user 50 has not rated.
				assertEquals(out, "0", TestDatabase.value("SELECT COUNT(*), 0 FROM rating_table WHERE UserID = 50 AND ItemID = " + item.group(1)));
			}
			assertEquals(out, 10, found);
		}
	}

	@Test
	public void datasetSetupWritesTheCrossValidationDatasets() throws Exception {
		new File(LIB + DatasetSetup.EXPERIMENTAL_DATASET_PREDICTION_FILENAME).delete();
		// Deleted so that the files loaded below have to come from this run.
		new File(LIB + DatasetSetup.EXPERIMENTAL_DATASET_RANK_FILENAME).delete();
		String out = run("torlaren.recommender.test.DatasetSetup");
		String users = TestDatabase.value(HEAVY_USERS);
		// With limit -1, the split gives one more part than the number of matches, so 3 parts
		// means the line appears exactly twice.
		assertEquals(out, 3, out.split("Number of users in test set = " + users + "\n", -1).length);
		assertTrue(ExperimentalDataset.loadDataset(LIB + DatasetSetup.EXPERIMENTAL_DATASET_PREDICTION_FILENAME).toString()
				.startsWith("\nNumber of items in test set = 10\nNumber of items used for training each user = 90\n"));
		assertTrue(ExperimentalDataset.loadDataset(LIB + DatasetSetup.EXPERIMENTAL_DATASET_RANK_FILENAME).toString()
				.startsWith("\nNumber of items in test set = 45\nNumber of items used for training each user = 5\n"));
	}

	@Test
	public void coreAlgorithmTestRunsTheRankExperimentOnThoseDatasets() throws Exception {
		run("torlaren.recommender.test.DatasetSetup");
		String out = run("torlaren.recommender.test.CoreAlgorithmTest");
		String users = TestDatabase.value(HEAVY_USERS);
		// a line with a dot per user for each of the ten experiments
		Matcher folds = Pattern.compile("(?m)^\\.{" + users + "}$").matcher(out);
		int found = 0;
		while (folds.find())
			found++;
		assertEquals(out, 10, found);
		assertTrue(out, out.contains("****** Final Results ******\n\nNumber of items in test set = 45\n"));
		Matcher breese = Pattern.compile("\nBreese mean = ([0-9.]+)\n").matcher(out);
		// The Breese mean has to lie above 0 and at most 100.
		assertTrue(out, breese.find() && Float.parseFloat(breese.group(1)) > 0 && Float.parseFloat(breese.group(1)) <= 100);
	}

	@Test
	public void experimentsLeaveOutWhatAnAlgorithmCannotMeasure() throws Exception {
		run("torlaren.recommender.test.DatasetSetup");
		DataManager dataMgr = new DataManager(true, false);
		// an algorithm that does not predict ratings
		CFAlgorithm[] rankOnly = {new SimplePearsonAlgorithm(dataMgr) {
			public ItemPrediction predictRating(int user, int item) throws CFNotImplementedException {
				throw new CFNotImplementedException("ranks only");
			}
		}};
		new CoreAlgorithmTest(LIB + DatasetSetup.EXPERIMENTAL_DATASET_PREDICTION_FILENAME,
				LIB + DatasetSetup.EXPERIMENTAL_DATASET_RANK_FILENAME, rankOnly, dataMgr).startPredictionExperiment();

		// the target measured nothing, so there is no difference to take
		ExperimentalDataset dataset = new ExperimentalDataset(1, 1, 1);
		// Two algorithm slots: slot 0 gets empty stats and slot 1 gets stats holding one rating.
		dataset.setAlgorithms(new CFAlgorithm[2]);
		TestStats measured = new TestStats(dataMgr);
		measured.addRating(1, 1, 4, 3);
		dataset.setResults(0, new TestStats[] {new TestStats(dataMgr)});
		dataset.setResults(1, new TestStats[] {measured});
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is captured to read what printStatisticalTest prints, and it is put back
		// in the finally block.
		System.setOut(new PrintStream(out));
		try {
			dataset.printStatisticalTest(0);
		} finally {
			System.setOut(stdout);
		}
		// With nothing measured for slot 0, the MAE difference is reported as NaN.
		assertTrue(out.toString(), out.toString().contains("\tMAE diff mean = NaN\n"));
	}
}
