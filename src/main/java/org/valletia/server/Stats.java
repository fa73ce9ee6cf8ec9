package org.valletia.server;

/**
 * class Stats - Helper class for calculating several statistics.</br></br>
 *
 * This class is calculating mean, standard deviation and t-value 
 * from the data gathered by the addNum() method.
 *  
 */
public class Stats {
	private float sum;
	private float sumOfSquares;
	private int count;

	/**
	 * Constructor
	 */
	public Stats() {
		sum = 0;
		sumOfSquares = 0;
		count = 0;
	}

	/**
	 * addNum
	 * 
	 * The method for collecting data in order to make a statistic measure 
	 * (standard deviation, mean or t-value).
	 * 
	 * @param val  value added to the current data in order to detrmine the new measure
	 */
	public void addNum(float val) {
		sum += val;
		sumOfSquares += val * val;
		++count;
	}
	
	/**
	 * calcSD
	 * 
	 * <p>The method for determining standard deviation basef on the current data for the measure.</br>	 
	 * 
	 * @return  the calculated value
	 */
	public float calcSD() {
		float retVal = (float) Math.sqrt((sumOfSquares - sum * sum
				/ count)
				/ (count - 1));
		if (Float.isNaN(retVal))
			retVal = 0;

		return retVal;
	}

	/**
	 * calcMean
	 * 
	 * <p>The method for determining mean basef on the current distribution.</br>	 
	 * 
	 * @return  the calculated value
	 */
	public float calcMean() {
		float retValue=0;
		try {
			retValue = sum / count;
		} catch (Exception ex) {
			System.out.println("DEBUG:Stats:Wrong value:No user mean rating calculated");
			retValue = sum / count;
		}
		return retValue;
	}
	
	/**
	 * calcTValue
	 * 
	 * <p>The method for determining the associated t-value basef on the current distribution.</br>	 
	 * 
	 * @return  the calculated value
	 */
	public float calcTValue() {
		float std = calcSD();
		return calcMean() / (float) Math.sqrt(std * std / count);
	}

	public int size() {
		return count;
	}
}
