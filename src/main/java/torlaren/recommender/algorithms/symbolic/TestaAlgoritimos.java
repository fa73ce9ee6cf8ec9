/*
 * Runs a manual timing comparison of three recommendation algorithms for user 50, asking each for
 * 10 items. After loading the server properties it builds one DataManager and one DataItemManager,
 * and hands them to the algorithms. Each algorithm is asked twice in a row and both durations are
 * printed. Only the second call's predictions are listed.
 */
package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;

import java.sql.SQLException;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.SimplePearsonAlgorithm;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.SystemProperties;

public class TestaAlgoritimos
{

	public static void main(String[] args)
	{
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		SystemProperties.loadProperties(filename);

		DataManager dataMgr = new DataManager(true, true);
		// The upper bound comes from the loaded data's getMaxItem rather than a fixed number.
		DataItemManager dataItemMgr = new DataItemManager(1, dataMgr
				.getMaxItem());
		CFAlgorithm algorithm1 = new SimplePearsonAlgorithm(dataMgr);
		// Both symbolic algorithms share the same dataMgr and dataItemMgr instances.
		CFAlgorithm algorithm2 = new ModalSymbolicAlgorithm(dataMgr,dataItemMgr);
		CFAlgorithm algorithm3 = new CollabModalAlgorithm(dataMgr,dataItemMgr);
		
		try
		{
			System.out.print("\nBest predictions for user 50"
					+ " using " + algorithm1);
			// Timing the first and second calls separately lets a slower first run be told apart
			// from repeat calls.
			long startTime = System.currentTimeMillis();
			ItemPrediction[] predictions = algorithm1.getRecommendations(
					50, 10);
			long endTime = System.currentTimeMillis();
			System.out.println("First Time = " + (endTime - startTime)
					+ " ms");
			startTime = System.currentTimeMillis();
			// Overwrites the first call's array, so the listing below reflects the repeat call.
			predictions = algorithm1.getRecommendations(50,
					10);
			endTime = System.currentTimeMillis();
			System.out.println("Second Time = " + (endTime - startTime)
					+ " ms");
			for (int i = 0; i < predictions.length; i++)
				System.out.println("Item "
						+ predictions[i].getItemID() + " - grade "
						+ predictions[i].getPrediction());

			System.out.print("\nBest predictions for user 50"
					+ " using " + algorithm2);
			startTime = System.currentTimeMillis();
			predictions = algorithm2.getRecommendations(50,
					10);
			endTime = System.currentTimeMillis();
			System.out.println("First Time = " + (endTime - startTime)
					+ " ms");
			startTime = System.currentTimeMillis();
			predictions = algorithm2.getRecommendations(50,
					10);
			endTime = System.currentTimeMillis();
			System.out.println("Second Time = " + (endTime - startTime)
					+ " ms");
			for (int i = 0; i < predictions.length; i++)
				System.out.println("Item "
						+ predictions[i].getItemID() + " - grade "
						+ predictions[i].getPrediction());
			
			
			System.out.print("\nBest predictions for user 50"
					+ " using " + algorithm3);
			startTime = System.currentTimeMillis();
			predictions = algorithm3.getRecommendations(50,
					10);
			endTime = System.currentTimeMillis();
			System.out.println("First Time = " + (endTime - startTime)
					+ " ms");
			startTime = System.currentTimeMillis();
			predictions = algorithm3.getRecommendations(50,
					10);
			endTime = System.currentTimeMillis();
			System.out.println("Second Time = " + (endTime - startTime)
					+ " ms");
			for (int i = 0; i < predictions.length; i++)
				System.out.println("Item "
						+ predictions[i].getItemID() + " - grade "
						+ predictions[i].getPrediction());
		}
		catch (final CFNotImplementedException e)
		{
			// An exception from any algorithm ends the whole try block, so the algorithms after it
			// are not run.
			e.printStackTrace();
		}
		catch (final SQLException e)
		{
			e.printStackTrace();
		}
		// Exits with status 0 even after a caught exception.
		System.exit(0);
	}
}
