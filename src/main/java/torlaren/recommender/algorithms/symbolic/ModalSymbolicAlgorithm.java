package torlaren.recommender.algorithms.symbolic;

import torlaren.recommender.server.DataItemManager;
import torlaren.recommender.server.ItemContent;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import org.valletia.algorithms.CFAlgorithm;
import org.valletia.algorithms.CFNotImplementedException;
import org.valletia.algorithms.CompPrediction;
import org.valletia.server.DataManager;
import org.valletia.server.ItemPrediction;
import org.valletia.server.Stats;
import org.valletia.server.SystemProperties;
import org.valletia.server.UserInfo;

/**
 * Algoritmo de recomendação que calcula a similaridade entre o perfil do usuário
 * e os itens por meio da extensão para variáveis simbólicas modais da medida
 * descrita por Ichino e Yaguchi. O perfil do usuário é construído a partir dos
 * itens avaliados por ele, mapeados por replicação ou por peso (consulte
 * "CFServer.alg.modal.useReplication" no arquivo de configuração do
 * servidor de recomendação).
 * Ver classes UserProfile e ModalSymbolicDescriptor para mais detalhes
 */
public class ModalSymbolicAlgorithm implements CFAlgorithm {

	private DataManager dataMgr;
	private DataItemManager dataItemMgr;
	/**
	 * Profiles are built once per user ID and reused; later rating changes are not seen until
	 * updateUser drops the entry.
	 */
	private HashMap cacheOfUserProfiles;
	private ModalSymbolicObjectRelevance[] relevances;
	/**
	 * True selects the replication mapping and the similarity-scaled grade; false selects the
	 * weight mapping and predictClass. The value is read once, at construction.
	 */
	private boolean USE_REPLICATION_OR_WEIGHT;

	/**
	 * These are summed across predictRating calls and read by getAveragePredictionTime.
	 */
	private long Time = 0, NumPredictions = 0;
	private Stats timeStats = new Stats();


	public ModalSymbolicAlgorithm(DataManager dataMgr) {
		// The default item manager covers item IDs 0 to getMaxItem().
		this(dataMgr, new DataItemManager(0, dataMgr.getMaxItem()));
	}

	/**
	 * Cria o algoritmo...
	 */
	public ModalSymbolicAlgorithm(DataManager dataMgr, DataItemManager dataItemMgr) {
		this.dataMgr = dataMgr;
		this.dataItemMgr = dataItemMgr;
		this.cacheOfUserProfiles = new HashMap();

		// use weighting or replication technique
		String prefix = "CFServer.alg.modal.";
		this.USE_REPLICATION_OR_WEIGHT = SystemProperties.getBoolean(prefix + "useReplication", false);

		System.out.println("Using replication in ModalSymbolicAlgorithm ? " + USE_REPLICATION_OR_WEIGHT);

		// Ratings must use a scale whose maximum is above 1. The mappings below index by integer
		// rating.
		if (dataMgr.getMaxRating() <= 1.0) {
			throw new RuntimeException("This algorithm is not prepared to work with grades beetwen 0 and 1.");
		}

		// generate mapping relevances
		if (!USE_REPLICATION_OR_WEIGHT) {
			// Value(3)[-1;0]. Value(2)[-1;1]. Value(1)[-1;2]. Value(2)[1;3]. Value(3)[1;4]
			int numberOfClasses = (int)(dataMgr.getMaxRating() - dataMgr.getMinRating() + 1);
			// Index k holds the relevance for rating minRating + k, read as relevances[rate -
			// minRating]. The weight grows by one per class away from the middle one, negative up
			// to it and positive above it: on 1..5 the five relevances above.
			this.relevances = new ModalSymbolicObjectRelevance[numberOfClasses];
			for (int k = 0; k < numberOfClasses; k++)
				relevances[k] = new ModalSymbolicObjectRelevance( Math.abs(k - numberOfClasses / 2) + 1, (k <= numberOfClasses / 2) ? -1 : +1, k );

		} else {

			// In replication mode, index 0 is used for ratings above the middle and index 1 for
			// ratings below or at it. The repeat count carries the strength.
			this.relevances = new ModalSymbolicObjectRelevance[2];
			relevances[0] = new ModalSymbolicObjectRelevance( 1, +1, 0);
			relevances[1] = new ModalSymbolicObjectRelevance( 1, -1, 1);

		}
	}


	public ItemPrediction predictRating(int activeUser, int item) throws CFNotImplementedException {

		long startTime = System.currentTimeMillis();

		UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);
		// If the readers lock is not taken, the error rating is returned and the call is not
		// counted in the timing stats.
		if (!activeUserInfo.getReadersLock(true))
			return new ItemPrediction(activeUser, item, dataMgr.getErrRating());

		ItemPrediction prediction;

		if (USE_REPLICATION_OR_WEIGHT)
			prediction = getPredictionBasedOnReplication(item, activeUserInfo);
		else
			prediction = getPredictionBasedOnWeight(item, activeUserInfo);
		activeUserInfo.releaseReadersLock();

		long stopTime = System.currentTimeMillis();

		// Only predictions that got past the lock are counted.
		NumPredictions++;
		Time += stopTime - startTime;
		timeStats.addNum(stopTime - startTime);

		return prediction;

	}

	private ItemPrediction getPredictionBasedOnReplication(int item, UserInfo activeUserInfo) {
		int maxRating = (int)(dataMgr.getMaxRating());
		int minRating = (int)(dataMgr.getMinRating());

		UserProfile userProfile = getUserProfile(activeUserInfo);

		ItemContent targetItem = dataItemMgr.getItemContent(item);
		double similarity = userProfile.similarityTo(targetItem);
		// The grade lies in min..max. With ratings 1..5 and similarity 0.5 it is 1 + 4 * 0.5 =
		// 3.0.
		float grade = (float) (minRating + (maxRating - minRating) * similarity);
		return new ItemPrediction(activeUserInfo.userID, item, grade);
	}

	private ItemPrediction getPredictionBasedOnWeight(int item, UserInfo activeUserInfo) {

		UserProfile userProfile = getUserProfile(activeUserInfo);

		ItemContent targetItem = dataItemMgr.getItemContent(item);
		float grade = userProfile.predictClass(targetItem) + dataMgr.getMinRating();
		return new ItemPrediction(activeUserInfo.userID, item, grade);
	}

	private ItemPrediction getPredictionBasedOnReplication(int item, UserProfile userProfile) {
		int maxRating = (int)(dataMgr.getMaxRating());
		int minRating = (int)(dataMgr.getMinRating());

		ItemContent targetItem = dataItemMgr.getItemContent(item);
		double similarity = userProfile.similarityTo(targetItem);

		// por causa de rounding-errors
		if ((similarity <= 1e-6) || Double.isNaN(similarity)) {
			// Similarities at or below 1e-6, or NaN, become exactly 0, so the grade is 0.
			similarity = 0;
		}

		float grade = (float) ((maxRating - minRating) * similarity);

		return new ItemPrediction(userProfile.getUserId(), item, grade);
	}


	private ItemPrediction getPredictionBasedOnWeight(int item, UserProfile userProfile) {

		ItemContent targetItem = dataItemMgr.getItemContent(item);
		float grade = userProfile.predictClass(targetItem);
		return new ItemPrediction(userProfile.getUserId(), item, grade);
	}


	/**
	 * Obtém o perfil do usuário do cache, construindo-o e armazenando-o
	 * caso ainda não exista.
	 */
	private UserProfile getUserProfile(UserInfo activeUserInfo) {

		Integer key = new Integer(activeUserInfo.userID);
		UserProfile userProfile;

		if (this.cacheOfUserProfiles.containsKey(key)) {
			userProfile = (UserProfile) cacheOfUserProfiles.get(key);
		}
		else {

			int maxRating = (int)(dataMgr.getMaxRating());
			int minRating = (int)(dataMgr.getMinRating());
			int numberOfRates = (maxRating - minRating + 1);
			// Example: ratings 1..5 give numberOfRates 5 and mediumRate 2. The split point is
			// mediumRate + minRating = 3.
			int mediumRate = numberOfRates / 2;

			// constructing the description objects (Value17[-1;1])
			ItemToModalMapping[] itemsMapping;

			if (USE_REPLICATION_OR_WEIGHT)
				itemsMapping = getMappingConfigurationBasedOnReplication(activeUserInfo, minRating, numberOfRates, mediumRate, this.relevances);
			else
				itemsMapping = getMappingConfigurationBasedOnWeight(activeUserInfo, this.relevances);

			// The profile keeps the mapping array and the same relevances instance shared by this
			// algorithm.
			userProfile = new UserProfile(activeUserInfo.userID, itemsMapping, this.relevances);

			cacheOfUserProfiles.put(key, userProfile);

		}

		return userProfile;
	}


	private ItemToModalMapping[] getMappingConfigurationBasedOnReplication(UserInfo activeUserInfo,
			int minRating, int numberOfRates, int mediumRate, ModalSymbolicObjectRelevance[] relevances) {

		int[] itemIds = activeUserInfo.getRatings().getIds();
		float[] ratings = activeUserInfo.getRatings().getRatings();
		ItemToModalMapping[] itemsMapping = new ItemToModalMapping[itemIds.length];

		// build the items mapping
		for (int i = 0; i < activeUserInfo.getRatings().getLength(); i++) {

			ItemContent itemContent = dataItemMgr.getItemContent(itemIds[i]);
			int rate = (int) ratings[i];
			int times;

			// items rated lower than the medium rate
			if (rate < (mediumRate + minRating )) {
				// Lower ratings repeat more often. With ratings 1..5, rating 1 maps 2 times and
				// rating 2 maps 1 time, both to relevances[1].
				times = mediumRate + minRating - rate;
				itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[1], times);
			}

			// rated at or above the medium rate
			else {

				// even number of rate classes: there is no medium class
				if ((numberOfRates % 2) == 0 )  {
					// Even scale, e.g. 1..4 (split point 3): rating 3 maps 1 time and rating 4
					// maps 2 times to relevances[0].
					times = rate + 1 - (mediumRate + minRating);
					itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[0], times);
				}

				else {

					// categories odds and above the median
					if ( rate > (mediumRate + minRating )) {
						// Odd scale, e.g. 1..5: rating 4 maps 1 time and rating 5 maps 2 times to
						// relevances[0].
						times = rate - (mediumRate + minRating );
						itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[0], times);
					}


					// medium rate
					else {
						// The exact middle rating (3 on 1..5) maps once to relevances[1].
						itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[1], 1);
					}
				}

			}

		}
		return itemsMapping;
	}

	private ItemToModalMapping[] getMappingConfigurationBasedOnWeight(UserInfo activeUserInfo,
			ModalSymbolicObjectRelevance[] relevances) {

		int[] itemIds = activeUserInfo.getRatings().getIds();
		float[] ratings = activeUserInfo.getRatings().getRatings();
		ItemToModalMapping[] itemsMapping = new ItemToModalMapping[itemIds.length];

		// build the items mapping
		for (int i = 0; i < activeUserInfo.getRatings().getLength(); i++) {

			ItemContent itemContent = dataItemMgr.getItemContent(itemIds[i]);
			int rate = (int) ratings[i];

			// A fractional rating is truncated first, so 3.7 on 1..5 uses relevances[2].
			itemsMapping[i] = new ItemToModalMapping(itemContent, relevances[rate - (int) dataMgr.getMinRating()], 1);
		}
		return itemsMapping;
	}


	public ItemPrediction[] getRecommendations(int activeUser, int n) throws SQLException, CFNotImplementedException {

		UserInfo activeUserInfo = dataMgr.getUserInfo(activeUser);
		if (!activeUserInfo.getReadersLock(true))
			return new ItemPrediction[0];

		UserProfile userProfile = getUserProfile(activeUserInfo);

		// aqui será calculada a predição para todos os itens do sistema
		int maxItem = dataMgr.getMaxItem();
		ItemPrediction[] tempPredList = new ItemPrediction[maxItem + 1];
		// Item IDs are scanned from 1 to maxItem; predictions are packed from slot 0.
		int predIndex = 0;
		for (int i = 1; i < tempPredList.length; i++) {

			ItemContent targetItem = dataItemMgr.getItemContent(i);
			// Items without content, and items the user rated, get no prediction.
			if ((targetItem != null) && !activeUserInfo.getRatings().containsKey(i)) {
				float similarity = (float) userProfile.similarityTo(targetItem);

				// por causa de rounding-errors
				if ((similarity <= 1e-6) || Double.isNaN(similarity)) {
					similarity = 0;
				}

				// The similarity is scaled to a grade in min..max, which keeps the same order.
				tempPredList[predIndex++] = new ItemPrediction(userProfile.getUserId(), i,
						dataMgr.getMinRating() + (dataMgr.getMaxRating() - dataMgr.getMinRating()) * similarity);

			}

		}

		// ordena as predições e mantém apenas as n primeiras
		Arrays.sort(tempPredList, 0, predIndex, new CompPrediction(dataMgr));
		activeUserInfo.releaseReadersLock();

		// The result size becomes min(n, number of predictions).
		if (predIndex > n)
			predIndex = n;

		ItemPrediction[] itemPredList = new ItemPrediction[predIndex];
		for (int i = 0; i < itemPredList.length; i++)
			itemPredList[i] = tempPredList[i];

		return itemPredList;
	}

	public long getAveragePredictionTime() throws CFNotImplementedException {
		// Long division: this throws ArithmeticException when no prediction has been counted yet.
		return Time / NumPredictions;
	}

	/**
	 * Descarta o perfil do usuário em cache e o reconstrói.
	 */
	public void updateUser(int userID) throws CFNotImplementedException {
		UserInfo activeUserInfo = dataMgr.getUserInfo(userID);

		// This key is equal to the one stored by getUserProfile, so the cached profile is removed.
		this.cacheOfUserProfiles.remove(new Integer(userID));

		// The profile is rebuilt now, not on the next request.
		getUserProfile(activeUserInfo);

	}

	public ItemPrediction[] getRecommendationsByType(int activeUser, int n, int type)
	throws SQLException, CFNotImplementedException {
		throw new CFNotImplementedException("getRecommendationsByType not implemented yet");
	}


	public static boolean hasIDF(String variableType) {
		// Always false, so getNormalizedIDF in ModalSymbolicDescriptor always yields 1.
		return false;
	}

	public static double getWeigh(String variableType) {
		return 1.0;
	}

	public long getNumPredictions() {
		return NumPredictions;
	}

	public long getTime() {
		return Time;
	}

	public String toString() {
		return "ModalSymbolicAlgorithm.java\n";
	}

	public Stats getTimeStats() {
		return this.timeStats;
	}

}
