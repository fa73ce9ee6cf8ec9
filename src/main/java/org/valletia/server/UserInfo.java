package org.valletia.server;

/**
 * <p>class UserInfo - Holder for all current user info and sorted
 * topN for whole system.</br></br>
 * 
 * The main object containing the user rating vector, 
 * mean and standard deviation for user ratings and also 
 * the sort version of prediction vector valid always on some certain moment
 * for the whole system.
 *  
 */
public class UserInfo extends CFSynchronize {

	/** the userID printed for debugging purposes */
	public int userID;

	/** if set true a sampling is applied */
	public boolean samplingFlag;

	/**
	 * flag notifying whether it was used data use statistic
	 */
	private boolean referenced;

	/**
	 * sorted array of all already predicted ratings for this particular user by
	 * prediction object
	 */
	public ItemPrediction[] userTopN;

	/** arrays of all ratings vector for this particular user */
	private RatingArrays ratings;

	/** user mean rating */
	private float userMean;

	/** user standard deviation */
	private float userSD;

	/** already added user ratings */
	private int userAddedRatings;
	
	/** number of lookup pointers for this user object (initialized to one) */
	private int useCount = 1;
	
	/** defining the minimal rating value, read from the
	 * "CFServer.db.minRating" property */
	private float minRating = SystemProperties
			.getFloat("CFServer.db.minRating", (float) 0.0);
	
	// ---------------------------------------------------------------------------------------------
	// ----------------------------------- constructors & initializations
	// ---------------------------------------------------------------------------------------------
	
	/** constructor with only id set */
	public UserInfo(int ID) {
		userID = ID;
		setRatings(new RatingArrays(20));
		setUserMean(minRating - 1000);
		setUserSD(minRating - 1000);
		samplingFlag = false;
		referenced = false;
		userTopN = new ItemPrediction[0];
		userAddedRatings = 0;
	}

	/** constructor version with parameters set */
	public UserInfo(int ID, RatingArrays ratings, float mean, float SD) {
		userID = ID;
		setRatings(ratings);
		setUserMean(mean);
		setUserSD(SD);
		samplingFlag = false;
		referenced = false;
		userTopN = new ItemPrediction[0];
		userAddedRatings = 0;
	}

	/** constructor version with parameters set + sampling set */
	public UserInfo(int ID, RatingArrays ratings, float mean, float SD,
			boolean sampling) {
		userID = ID;
		setRatings(ratings);
		setUserMean(mean);
		setUserSD(SD);
		samplingFlag = sampling;
		referenced = false;
		userTopN = new ItemPrediction[0];
		userAddedRatings = 0;
	}

	public synchronized int getUseCount() {
		return useCount;
	}

	public synchronized void setUseCount(int useCount) {
		this.useCount = useCount;
	}
	
	public synchronized void incUseCount() {
		++useCount;
	}

	public synchronized void decUseCount() {
		--useCount;
	}

	public boolean isReferenced() {
		return referenced;
	}

	public void setReferenced(boolean referenced) {
		this.referenced = referenced;
	}
	
	public synchronized int getUserAddedRatings() {
		return userAddedRatings;
	}

	public synchronized void setUserAddedRatings(int userAddedRatings) {
		this.userAddedRatings = userAddedRatings;
	}

	public synchronized void incUserAddedRatings() {
		++userAddedRatings;
	}

	public synchronized void decUserAddedRatings() {
		--userAddedRatings;
	}

	public synchronized float getUserMean() {
		return userMean;
	}

	public synchronized void setUserMean(float userMean) {
		this.userMean = userMean;
	}

	public synchronized float getUserSD() {
		return userSD;
	}

	public synchronized void setUserSD(float userSD) {
		this.userSD = userSD;
	}

	public synchronized RatingArrays getRatings() {
		return ratings;
	}

	public synchronized void setRatings(RatingArrays ratings) {
		this.ratings = ratings;
	}
}
