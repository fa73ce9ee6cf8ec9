/*
 * Holds per-experiment lists of UserSets splits, serialized so the same splits can be reloaded
 * with loadDataset, and collects TestStats per algorithm to print summaries and paired
 * comparisons. Only usersSets and the three counts are serialized; results and algorithms are
 * transient, so after loading, setAlgorithms must run before setResults, printResults or
 * printStatisticalTest. results[a][j] holds algorithm a's measures for entry j, with a following
 * the order of the algorithms array.
 */
package torlaren.recommender.test;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.TestStats;
import org.valletia.server.Stats;

public class ExperimentalDataset implements Serializable{

	/**
	 * One list per experiment index, created by the constructor; addUserSets appends to it.
	 */
	private List[]  usersSets; 
	/**
	 * Null after construction or deserialization until setAlgorithms allocates it.
	 */
	private transient TestStats[][] results;	
	private transient CFAlgorithm[] algorithms;
	private int numberOfItemsInTestSet;
	private int numberOfItemsForTrainingEachUser;
	private int numberOfExperiments;

	public ExperimentalDataset(int numberOfItemsInTestSet, int numberOfItemsForTrainingEachUser, int numberOfExperiments) {
		this.numberOfItemsInTestSet = numberOfItemsInTestSet;
		this.numberOfItemsForTrainingEachUser = numberOfItemsForTrainingEachUser;
		this.numberOfExperiments = numberOfExperiments;		
		
		usersSets = new List[numberOfExperiments];
		
		for(int i=0; i < usersSets.length; i++)
			usersSets[i] = new LinkedList();
	}
	
	/**
	 * experiment must lie in 0..numberOfExperiments-1, otherwise ArrayIndexOutOfBoundsException is
	 * thrown.
	 */
	public void addUserSets(UserSets u, int experiment){
		usersSets[experiment].add(u);
	}

	public Iterator getUserSets(int experiment){
		return usersSets[experiment].iterator();
	}
	
	public String toString(){
		return new StringBuffer("\nNumber of items in test set = ").append(numberOfItemsInTestSet).
			append("\nNumber of items used for training each user = ").append(numberOfItemsForTrainingEachUser).
			append("\nNumber of (training,test) sets generated per user = ").append(numberOfExperiments).toString();
	}
	
	/**
	 * Returns null when the file cannot be opened or read or its object is not an
	 * ExperimentalDataset; the stack trace is printed instead of throwing.
	 */
	public static ExperimentalDataset loadDataset(String filename){
		ExperimentalDataset dataset=null;
		try {
			FileInputStream fin = new FileInputStream(filename);
			ObjectInputStream in = new ObjectInputStream(fin);
	
			dataset = (ExperimentalDataset) in.readObject();

			in.close();
			fin.close();			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataset;	
	}

	public int getNumberOfExperiments() {
		return numberOfExperiments;
	}
	
	/**
	 * algorithm indexes the array given to setAlgorithms; res replaces any earlier array for it.
	 */
	public void setResults(int algorithm, TestStats[] res){
		results[algorithm] = res;
	}

	public void setAlgorithms(CFAlgorithm[] algorithms) {
		this.algorithms = algorithms;
		// Allocates only the outer array, so each algorithm's row stays null until setResults
		// fills it; calling this again discards all results set so far.
		results = new TestStats[algorithms.length][];
	}
	
	public void printResults(){
		System.out.println(this);
		
		for (int i = 0; i < algorithms.length; i++) {
			System.out.println(new StringBuffer("\nPrint results for algorithm ").append(algorithms[i]).toString());
			Stats mae = new Stats();
			Stats mse = new Stats();
			Stats breese = new Stats();
			System.out.println("\nPartial results for breese = ");
			// Values of -1 are skipped, so each mean and SD covers only the measures that were
			// computed; Breese values are also echoed on one line as they are added.
			for (int j = 0; j < results[i].length; j ++){
				// -1 marks a measure that could not be computed
				if(results[i][j].getMAE() != -1.0F)
					mae.addNum(results[i][j].getMAE());
				if(results[i][j].getMSE() != -1.0F)
					mse.addNum(results[i][j].getMSE());
				if(results[i][j].getBreese() != -1.0F){
					float b = results[i][j].getBreese();
					breese.addNum(b);
					System.out.print(b + " ");
				}
			}
			System.out.println(new StringBuffer("MAE mean = ").append(mae.calcMean()).toString());
			System.out.println(new StringBuffer("MAE std = ").append(mae.calcSD()).toString());
			System.out.println(new StringBuffer("MSE mean = ").append(mse.calcMean()).toString());
			System.out.println(new StringBuffer("MSE std = ").append(mse.calcSD()).toString());
			System.out.println(new StringBuffer("Breese mean = ").append(breese.calcMean()).toString());
			System.out.println(new StringBuffer("Breese std = ").append(breese.calcSD()).toString());
		}
		
	}
	
	/**
	 * Differences are paired by experiment index j, so results[targetAlg] needs at least as many
	 * entries as each other algorithm; a pair where either side is -1 is left out. A positive value means the target scored higher. For
	 * example, target MAE 0.8 against 0.7 gives +0.1.
	 */
	public void printStatisticalTest(int targetAlg){
		// Each non-target algorithm gets its own block with mean, SD and t value for the MAE, MSE
		// and Breese difference series; the target itself is skipped.
		for (int i = 0; i < algorithms.length; i++) {
			if(i!= targetAlg){
				Stats diffMae = new Stats();
				Stats diffMse = new Stats();
				Stats diffBreese = new Stats();
				for (int j = 0; j < results[i].length; j ++){
					if(results[i][j].getMAE() != -1.0F && results[targetAlg][j].getMAE() != -1.0F){						
						// Target minus other, so a negative MAE or MSE difference means the
						// target's error was lower.
						float d = results[targetAlg][j].getMAE() - results[i][j].getMAE();
						diffMae.addNum(d);						
					}
		
					if(results[i][j].getMSE() != -1.0F && results[targetAlg][j].getMSE() != -1.0F){						
						float d = results[targetAlg][j].getMSE() - results[i][j].getMSE();
						diffMse.addNum(d);
					}
					
					if(results[i][j].getBreese() != -1.0F && results[targetAlg][j].getBreese() != -1.0F){						
						float d = results[targetAlg][j].getBreese() - results[i][j].getBreese();
						diffBreese.addNum(d);
					}
				}
				System.out.println(new StringBuffer("\n\nComparison results between ").append(algorithms[targetAlg]).
						append(" and ").append(algorithms[i]).toString());
				System.out.println(new StringBuffer("\tMAE diff mean = ").append(diffMae.calcMean()).toString());
				System.out.println(new StringBuffer("\tMAE diff std  = ").append(diffMae.calcSD()).toString());
				// The t value comes from Stats over the paired differences of one measure, built
				// from only the experiments where both algorithms had a value.
				System.out.println(new StringBuffer("\tMAE t value   = ").append(diffMae.calcTValue()).toString());
				System.out.println(new StringBuffer("\tMSE diff mean = ").append(diffMse.calcMean()).toString());
				System.out.println(new StringBuffer("\tMSE diff std  = ").append(diffMse.calcSD()).toString());
				System.out.println(new StringBuffer("\tMSE t value   = ").append(diffMse.calcTValue()).toString());
				System.out.println(new StringBuffer("\tBreese diff mean = ").append(diffBreese.calcMean()).toString());
				System.out.println(new StringBuffer("\tBreese diff std  = ").append(diffBreese.calcSD()).toString());
				System.out.println(new StringBuffer("\tBreese t value   = ").append(diffBreese.calcTValue()).toString());
			}
		}

	}

}
