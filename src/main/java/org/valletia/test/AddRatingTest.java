/*
 * Tests a rating engine's setRating and getRating against the ratings table of a JDBC database,
 * and prints each engine value next to the value stored in the database. The constructor loads
 * table and column names and the rating range from a properties file, then queries the largest
 * user and item IDs, which bound every random ID chosen later. Most test methods follow the same
 * pattern: read the engine's current rating, write a derived rating, then read it back from both
 * the engine and the database. Each test returns 1 on pass, -1 when setRating throws an unexpected
 * exception, and 0 when a chosen user has no rated items. testSeq runs them all in a fixed order
 * and reports one overall result.
 */
package org.valletia.test;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;
import java.util.Vector;

import org.valletia.server.CFEngine;
import org.valletia.server.CFIllegalParameterException;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

/**
 * Build an instance before running any test, because maxUser and maxItem stay at zero until the
 * constructor's query succeeds.
 */
public class AddRatingTest
{
	/**
	 * The engine under test; its cached values are compared against direct database reads made
	 * through getRating and getItems.
	 */
	private CFEngine engine = null;
	/**
	 * The table and column names below are static, so each new instance overwrites them for every
	 * instance; they are spliced unquoted into the SQL text built by the constructor, getRating
	 * and getItems.
	 */
	private static String ratingTableName;
	private static String userFieldName;
	private static String itemFieldName;
	private static String ratingFieldName;
	/**
	 * Valid rating range from the properties. With both left at 0.0, almost any engine rating
	 * falls outside the range, and the random branch computes 1 + f * (0 - 1), a value in (0, 1].
	 */
	private float minRating = (float)0.0;
	private float maxRating = (float)0.0;
	/**
	 * One static Statement that every query reassigns; it only ever refers to the most recent
	 * query's statement.
	 */
	private static Statement stmt = null;
	/**
	 * Largest IDs found in the table. The random pick (int)(f * (max - 1) + 1) gives IDs 1 to max
	 * - 1, so max itself is never chosen; with max at 0 it gives 0 for any f above zero.
	 */
	private int maxUser = 0;
	private int maxItem = 0;

	public AddRatingTest(CFEngine cfEngine)
	{
		this.engine = cfEngine;

		// The install directory comes from the cf.path system property, or the working directory
		// if it is unset, and the file is read from its lib subfolder.
		String installdir = System.getProperty("cf.path", ".");
		String filename = installdir + "/lib/" + "CFServer.properties";
		// The file is loaded before the getters below, so they see its values; the second argument
		// of each getter is the value used when a key has no value.
		SystemProperties.loadProperties(filename);
		minRating = SystemProperties.getFloat("CFServer.db.minRating", (float)0.0);
		maxRating = SystemProperties.getFloat("CFServer.db.maxRating", (float)0.0);
		ratingTableName = SystemProperties.getString("CFServer.db.ratingsTable", "");
		userFieldName = SystemProperties.getString("CFServer.db.userField", "");
		itemFieldName = SystemProperties.getString("CFServer.db.itemField", "");
		ratingFieldName = SystemProperties.getString("CFServer.db.ratingField", "");

		// With table ratings and columns userID and itemID, this builds SELECT MAX(userID),
		// MAX(itemID) FROM ratings.
		String query = new StringBuffer("SELECT MAX(").append(userFieldName).append("), MAX(").append(itemFieldName).append(") FROM ").append(ratingTableName).toString();

 		Connection conn = null;
        ResultSet rs = null;

        try {
            // A connection is opened only for this query and closed below; the helpers open their
            // own connection for each lookup.
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            // An aggregate query returns one row. On an empty table, MAX yields SQL NULL, and JDBC
            // getInt maps that to 0, so both maxima stay 0.
            if(rs != null && rs.next()){
                maxUser = rs.getInt(1);
                maxItem = rs.getInt(2);
            }
            rs.close();
            conn.close();
        }
        catch (SQLException e)
        {
            // The loop walks the chained SQLExceptions through getNextException and prints the
            // state, message and vendor code of each; the early return leaves maxUser and maxItem
            // at their defaults.
            System.out.println("SQLException:");
            for (SQLException e2 = e; e2 != null; e2 = e2.getNextException()) {
                System.out.println(new StringBuffer("SQLState: ").append(e2.getSQLState()).toString());
                System.out.println(new StringBuffer("Message: ").append(e2.getMessage()).toString());
                System.out.println(new StringBuffer("Vendor: ").append(e2.getErrorCode()).toString());
                System.out.println("");
            }
            return;
        }
        catch (IOException e)
        {
            // This is reached when getConnection fails with an I/O error; construction still
            // completes, with the maxima left at 0.
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
        }
	}

	/**
	 * Tests one item the user has already rated. It returns 0 without touching the engine if
	 * getItems finds nothing, and -1 only if setRating throws; errors from getRating are printed
	 * but leave the result unchanged.
	 */
	public int singleItemTest1(int user)
	{
		System.out.println(new StringBuffer("Check Existed single Item for User ").append(user).append(" ...").toString());
		int pass = 1;
		Vector v = getItems(user);
        int length = v.size();
        if(length <= 0)
        {
        	System.out.println("\t no item available.");
        	return 0;
        }
        Random r = new Random();
        // The index (int)(f * length) always lies in 0 to length - 1. For example, with length 4
        // and f 0.8, it gives 3.2, truncated to 3.
        int item = ((Integer)v.get((int)(r.nextFloat() * length))).intValue();
        ItemRating itRating = null;
        System.out.println("Before Add");
        try
        {
        	itRating = this.engine.getRating(user, item);
        }
        catch (Exception e)
        {
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }
        System.out.println(new StringBuffer("\tItem ").append(item).append("\tin Cache ").append(itRating.getRating()).toString());

        float rating = -1.0F;
        // A rating outside the configured range is replaced by a random value 1 + f * (maxRating -
        // 1). With maxRating 5 and f 0.5 that gives 3.0. A rating inside the range becomes 1 +
        // current / 3, so 4.5 becomes 2.5. Either way the new value differs from the old one in
        // most cases, so the later reads show whether the write took effect.
        if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
        	rating = 1.0F + r.nextFloat() * (this.maxRating - 1.0F);
        else
        	rating = 1.0F + itRating.getRating() / 3.0F;

        System.out.println("After Add");
        try
        {
        	// Only this call can set pass to -1 in this method.
        	this.engine.setRating(user, item, rating);
        }
        catch (Exception e)
        {
        	pass = -1;
        	System.out.println("Error Testing for setRating()");
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }

        // Cleared so that the line below reports only the engine's value after the write, not the
        // one read before it.
        itRating = null;
        try
        {
        	itRating = this.engine.getRating(user, item);
        }
        catch (Exception e)
        {
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }
        // The database column comes from the private getRating helper, which returns -1.0 when no
        // row matches or the lookup failed.
        System.out.println(new StringBuffer("\tItem ").append(itRating.getItemID()).append("\tin Cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, item)).toString());

		System.out.println();
		return pass;
	}

	/**
	 * Same steps as singleItemTest1, but the item is drawn at random from the whole ID range,
	 * whether or not the user has rated it, so the write may create a new rating. No early return
	 * of 0 is possible here.
	 */
	public int singleItemTest2(int user)
	{
		System.out.println(new StringBuffer("Check Existed single Item for User ").append(user).append(" ...").toString());
		int pass = 1;

        Random r = new Random();
        // For example, with maxItem 100 and f 0.5, this gives 0.5 * 99 + 1 = 50.5, truncated to
        // item 50.
        int item = (int)(r.nextFloat() * (this.maxItem - 1) + 1.0F);
        ItemRating itRating = null;
        System.out.println("Before Add");
        try
        {
        	itRating = this.engine.getRating(user, item);
        }
        catch (Exception e)
        {
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }
        System.out.println(new StringBuffer("\tItem ").append(item).append("\tin Cache ").append(itRating.getRating()).toString());

        float rating = -1.0F;
        if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
        	rating = 1.0F + r.nextFloat() * (this.maxRating - 1.0F);
        else
        	rating = 1.0F + itRating.getRating() / 3.0F;

        System.out.println("After Add");
        try
        {
        	this.engine.setRating(user, item, rating);
        }
        catch (Exception e)
        {
        	pass = -1;
        	System.out.println("Error Testing for setRating()");
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }

        itRating = null;
        try
        {
        	itRating = this.engine.getRating(user, item);
        }
        catch (Exception e)
        {
        	System.out.println(new StringBuffer("Exception: ").append(e).toString());
        	e.printStackTrace();
        }
        System.out.println(new StringBuffer("\tItem ").append(itRating.getItemID()).append("\tin Cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, item)).toString());

		System.out.println("");
		return pass;
	}

	/**
	 * Runs four phases on one user. It writes five items taken from the user's own ratings, then
	 * five random items, then rewrites the even slots 0, 2, 4, 6 and 8. Each write phase is
	 * followed by a read phase that compares the engine with the database.
	 */
	public int tenItemTest(int user)
	{
		System.out.println(new StringBuffer("Check 10 Items for User ").append(user).append(" ...").toString());
		int pass = 1;

		int[] item = new int[10];
        Random r = new Random();
        System.out.println("  For 5 existed Items ");
        Vector v = getItems(user);
        int length = v.size();
        if(length <= 0)
        {
        	System.out.println("\t no item available.");
        	return 0;
        }

        System.out.println("\tBefore Add:");
        for (int i = 0; i < 5; i++)
        {
        	// If the user has more than five items, each slot is a random pick with replacement,
        	// so slots may repeat. Otherwise slot i takes list entry i while length > i + 1, and
        	// falls back to a random ID. For example, with length 3, slots 0 and 1 come from the
        	// list and slots 2 to 4 are random.
        	if ((i < 5) && (length > 5))
                item[i] = ((Integer)v.get((int)(r.nextFloat() * length))).intValue();
        	else if (i < 5 && length <= 5 && length > i+1){
        		item[i] = ((Integer)v.get(i)).intValue();
        	}else
        		item[i] = (int)(r.nextFloat() * (this.maxItem - 1) + 1.0F);
            ItemRating itRating = null;
            try
            {
                itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("\t\tItem ").append(item[i]).append("\tin Cache ").append(itRating.getRating()).toString());

            float rate;
            // The same range check and derivation as in singleItemTest1, applied per slot.
            if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
                rate = 1.0F + r.nextFloat() * (this.maxRating - 1.0F);
            else
                rate = 1.0F + itRating.getRating() / 3.0F;
            try
            {
            	this.engine.setRating(user, item[i], rate);
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
        }

        System.out.println("\tAfter Add:");
        // Re-reads the five slots written above, so cache and database values can be compared
        // after the writes.
        for (int i = 0; i < 5; i++)
        {
            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("\t\tItem ").append(itRating.getItemID()).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, item[i])).toString());
        }
        System.out.println("");

        System.out.println("  For 5 Randomly selected items");
        System.out.println("\tBefore Add:");
        for (int i = 5; i < 10; i++)
        {
            // The second group is always random IDs in 1 to maxItem - 1, and may repeat IDs from
            // the first group.
            item[i] = (int)(r.nextFloat() * (this.maxItem - 1) + 1.0F);

            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("\t\tItem ").append(item[i]).append("\tin Cache ").append(itRating.getRating()).toString());

            float rate;
            if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
            	rate = 1.0F + r.nextFloat() * (this.maxRating - 1.0F);
            else
            	rate = 1.0F + itRating.getRating() / 3.0F;
            try
            {
            	this.engine.setRating(user, item[i], rate);
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
        }
        System.out.println("\tAfter Add:");
        for (int i = 5; i < 10; i++)
        {
            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("\t\tItem ").append(itRating.getItemID()).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, item[i])).toString());
        }
        System.out.println("");

        System.out.println("  Change ratings to  5 newly commited items");
        // Stepping by 2 visits slots 0, 2, 4, 6 and 8, which covers three items from the first
        // group and two from the second.
        for (int i = 0; i < 10; i += 2)
        {
            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            // This phase skips the range check and always applies 1 + current / 3; for example,
            // 2.4 becomes 1.8.
            float rate = 1.0F + itRating.getRating() / 3.0F;
            try
            {
            	this.engine.setRating(user, item[i], rate);
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
            }
        }
        System.out.println("\tAfter Add");
        // Reads back only the even slots rewritten in the loop above.
        for (int i = 0; i < 10; i += 2)
        {
            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(user, item[i]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("\t\tItem ").append(itRating.getItemID()).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, item[i])).toString());
        }
        System.out.println("");

		return pass;
	}

	/**
	 * Picks five random users and ten items for each. It writes every item once, writes it again
	 * while printing the state after the first write, then reads everything a final time. It
	 * returns 0 as soon as one user has no rated items, and writes already made for earlier users
	 * remain.
	 */
	public int multiUserTest()
	{
		System.out.println("Check multi users, each for 20 items ...");
		int pass = 1;

		Random r1 = new Random();
        Random r2 = new Random();
        int[] user = new int[5];
        int[][] item = new int[5][10];
        float[][] rating = new float[5][10];

        System.out.println("  existed 5 items and randomly selected 5 items ");
        System.out.println("\tBefore Remove: ");
        for (int i = 0; i < 5; i++)
        {
            // Users are drawn from 1 to maxUser - 1, and the same user may be drawn twice.
            user[i] = (int)(r1.nextFloat() * (this.maxUser - 1) + 1.0F);
            System.out.println(new StringBuffer("\t  For User ").append(user[i]).toString());

            Vector v = getItems(user[i]);
            int length = v.size();
            if(length <= 0)
            {
            	System.out.println("\t no item available.");
            	return 0;
            }

            for (int k = 0; k < 10; k++)
            {
            	// The same slot rule as in tenItemTest, applied to k from 0 to 9. Slots 5 to 9 are
            	// always random, because the first two tests need k < 5.
            	if ((k < 5) && (length > 5))
            		item[i][k] = ((Integer)v.get((int)(r2.nextFloat() * length))).intValue();
            	else if (k < 5 && length <= 5 && length > k+1){
            		item[i][k] = ((Integer)v.get(k)).intValue();
            	}else
            		item[i][k] = (int)(r2.nextFloat() * (this.maxItem - 1) + 1.0F);
                ItemRating itRating = null;
                try
                {
                	itRating = this.engine.getRating(user[i], item[i][k]);
                }
                catch (Exception e)
                {
                	System.out.println(new StringBuffer("Exception: ").append(e).toString());
                	e.printStackTrace();
                }
                // Holds each database value from before the write; it is only printed and is never
                // compared.
                rating[i][k] = getRating(user[i], item[i][k]);
                System.out.println(new StringBuffer("\t\tItem ").append(item[i][k]).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(rating[i][k]).toString());

                float r = -1.0F;
                // r1 supplies both the user IDs and these random ratings, while r2 is used only
                // for item picks.
                if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
                	r = 1.0F + r1.nextFloat() * (this.maxRating - 1.0F);
                else
                	r = 1.0F + itRating.getRating() / 3.0F;
                try
                {
                	this.engine.setRating(user[i], item[i][k], r);
                }
                catch (Exception e)
                {
                	pass = -1;
                	System.out.println("Error Testing for setRating()");
                	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	                e.printStackTrace();
    	        }
            }
        }

        System.out.println("\tAfter Add: ");
        // This pass prints the values left by the first write, then writes each item a second
        // time, so the final pass below shows the result of the second write.
        for (int i = 0; i < 5; i++)
        {
            System.out.println(new StringBuffer("\t  For User ").append(user[i]).toString());
            for (int k = 0; k < 10; k++)
            {
                ItemRating itRating = null;
                try
                {
                	itRating = this.engine.getRating(user[i], item[i][k]);
                }
                catch (Exception e)
                {
                	System.out.println(new StringBuffer("Exception: ").append(e).toString());
                	e.printStackTrace();
                }
                System.out.println(new StringBuffer("\tItem ").append(itRating.getItemID()).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user[i], item[i][k])).toString());

                float rate;
                if ((itRating.getRating() < this.minRating) || (itRating.getRating() > this.maxRating))
                	rate = 1.0F + r1.nextFloat() * (this.maxRating - 1.0F);
                else
                	rate = 1.0F + itRating.getRating() / 3.0F;
                try
                {
                	this.engine.setRating(user[i], item[i][k], rate);
                }
                catch (Exception e)
                {
                	pass = -1;
                	System.out.println("Error Testing for setRating()");
                	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	                e.printStackTrace();
    	        }
            }
        }
        System.out.println("");

    	System.out.println("change ratings again for above 10 items");
        System.out.println("\tAfter change again:");
        // Reads only, with no writes, to show engine and database values after the second round of
        // writes.
        for (int i = 0; i < 5; i++)
        {
            System.out.println(new StringBuffer("\t  For User ").append(user[i]).toString());
            for (int k = 0; k < 10; k++)
            {
                ItemRating itRating = null;
                try
                {
                	itRating = this.engine.getRating(user[i], item[i][k]);
                }
                catch (Exception e)
                {
                	System.out.println(new StringBuffer("Exception: ").append(e).toString());
                	e.printStackTrace();
                }
                System.out.println(new StringBuffer("\tItem ").append(itRating.getItemID()).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user[i], item[i][k])).toString());
            }
        }
        System.out.println("");

		return pass;
	}

	/**
	 * Writes ratings for IDs just above the current maxima. Items maxItem + 1 to maxItem + 5 are
	 * each rated by one random existing user, then users maxUser + 1 to maxUser + 5 each rate one
	 * random existing item, and every pair is read back afterwards. maxItem and maxUser are not
	 * advanced, so a second call on the same instance reuses the same new IDs.
	 */
	public int newItemUserTest()
	{
		System.out.println("Checking elements for new Item ...");
		int pass = 1;

		Random r1 = new Random();
        Random r2 = new Random();
        int[] u = new int[5];
        float[] rating = new float[5];
        // For example, with maxItem 100, the five writes use items 101 to 105.
        int item = this.maxItem + 1;
        for (int k = 0; k < 5; k++)
        {
            u[k] = (int)(r1.nextFloat() * (this.maxUser - 1) + 1.0F);
            // A random rating in [1, maxRating); with maxRating 5 and f 0.25, it is 2.0.
            rating[k] = 1.0F + r2.nextFloat() * (this.maxRating - 1.0F);
            try
            {
            	this.engine.setRating(u[k], item, rating[k]);
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
    	    }
            item++;
        }
        // Reset so that the read loop replays the same ID sequence, which pairs each u[k] with the
        // item it rated.
        item = this.maxItem + 1;
        for (int k = 0; k < 5; k++)
        {
            ItemRating itRating = null;
            try
            {
                itRating = this.engine.getRating(u[k], item);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("  Rated for User ").append(u[k]).append("\tItem ").append(item).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(u[k], item)).toString());
            item++;
        }

        System.out.println("Checking elements for new User ...");
        // The rating array is reused here; its values from the item phase are overwritten.
        int[] i = new int[5];
        int user = this.maxUser + 1;
        for (int k = 0; k < 5; k++)
        {
            i[k] = (int)(r1.nextFloat() * (this.maxItem - 1) + 1.0F);
            rating[k] = 1.0F + r2.nextFloat() * (this.maxRating - 1.0F);
            try
            {
            	this.engine.setRating(user, i[k], rating[k]);
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
    	    }
            user++;
        }
        // Reset for the same reason as the item counter above: user maxUser + 1 + k is matched
        // with i[k].
        user = this.maxUser + 1;
        for (int k = 0; k < 5; k++)
        {
            ItemRating itRating = null;
            try
            {
                itRating = this.engine.getRating(user, i[k]);
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("  Rated for User ").append(user).append("\tItem ").append(i[k]).append("\tin cache ").append(itRating.getRating()).append("\tin DB ").append(getRating(user, i[k])).toString());
            user++;
        }
        System.out.println();

        return pass;
	}

	/**
	 * Sends invalid arguments to the engine: item IDs 0 to -4, user IDs 0 to -4, ratings below
	 * minRating, and ratings from 5.1 upward. A CFIllegalParameterException is the expected
	 * outcome and is only printed. Any other exception from setRating sets the result to -1, while
	 * exceptions from getRating never affect it.
	 */
	public int illegalParamTest()
	{
		System.out.println("Checking the illegal elements...");
		int pass = 1;

		Random r1 = new Random();
        Random r2 = new Random();
        // The item ID starts at 0 and is decremented each round, giving 0, -1, -2, -3 and -4.
        int item = 0;
        for (int k = 0; k < 5; k++)
        {
            int u = (int)(r1.nextFloat() * (this.maxUser - 1) + 1.0F);
            float rating = 1.0F + r2.nextFloat() * (this.maxRating - 1.0F);
            try
            {
            	this.engine.setRating(u, item, rating);
            }
            catch (CFIllegalParameterException e)
            {
                System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
	        }

            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(u, item);
            }
            catch (CFIllegalParameterException e)
            {
                System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            // The database lookup shows whether an invalid write reached storage; -1.0 means no
            // row was found.
            System.out.println(new StringBuffer("User ").append(u).append("\tItem ").append(item).append("\tin DB ").append(getRating(u, item)).toString());
            item--;
        }

        // The user ID follows the same sequence, 0 to -4, paired with random valid items.
        int user = 0;
        for (int k = 0; k < 5; k++)
        {
            int i = (int)(r1.nextFloat() * (this.maxItem - 1) + 1.0F);
            float rating = 1.0F + r2.nextFloat() * (this.maxRating - 1.0F);
            try
            {
            	this.engine.setRating(user, i, rating);
            }
            catch (CFIllegalParameterException e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
            }

            ItemRating itRating = null;
            try
            {
                itRating = this.engine.getRating(user, i);
            }
            catch (CFIllegalParameterException e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("User ").append(user).append("\tItem ").append(i).append("\tin DB ").append(getRating(user, i)).toString());
            user--;
        }

        System.out.println("rating checking");
        // Starts just below the range and falls by 1 each round; with minRating 1.0 this gives
        // 0.9, -0.1, -1.1, -2.1 and -3.1.
        float rating = this.minRating - 0.1F;
        for (int k = 0; k < 5; k++)
        {
            int i = (int)(r1.nextFloat() * (this.maxItem - 1) + 1.0F);
            int u = (int)(r2.nextFloat() * (this.maxUser - 1) + 1.0F);
            try
            {
            	this.engine.setRating(u, i, rating);
            }
            catch (CFIllegalParameterException e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
    	    }

            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(u, i);
            }
            catch (CFIllegalParameterException e)
            {
                System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("User ").append(u).append("\tItem ").append(i).append("\t added ").append(rating).append("\tin DB ").append(getRating(u, i)).toString());
            rating -= 1.0F;
        }
        // The upper probe is fixed at 5.1 whatever maxRating is, then rises to 6.1, 7.1, 8.1 and
        // 9.1.
        rating = 5.1F;
        for (int k = 0; k < 5; k++)
        {
            int i = (int)(r1.nextFloat() * (this.maxItem - 1) + 1.0F);
            int u = (int)(r2.nextFloat() * (this.maxUser - 1) + 1.0F);
            try
            {
            	this.engine.setRating(u, i, rating);
            }
            catch (CFIllegalParameterException e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	pass = -1;
            	System.out.println("Error Testing for setRating()");
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
	            e.printStackTrace();
    	    }

            ItemRating itRating = null;
            try
            {
            	itRating = this.engine.getRating(u, i);
            }
            catch (CFIllegalParameterException e)
            {
                System.out.println(new StringBuffer("Exception: ").append(e).toString());
            }
            catch (Exception e)
            {
            	System.out.println(new StringBuffer("Exception: ").append(e).toString());
            	e.printStackTrace();
            }
            System.out.println(new StringBuffer("User ").append(u).append("\tItem ").append(i).append("\t added ").append(rating).append("\tin DB ").append(getRating(u, i)).toString());
            rating += 1.0F;
        }
        System.out.println();

        return pass;
	}

    /**
     * Reads the JDBC settings on every call and returns a new connection that the caller must
     * close. When the drivers key is set, its value is copied to the jdbc.drivers system property,
     * which DriverManager reads to find driver classes.
     */
    private Connection getConnection() throws SQLException,            IOException
    {
        String drivers = SystemProperties.getString("CFServer.jdbc.drivers");
        if(drivers != null)
            System.setProperty("jdbc.drivers", drivers);
        String url = SystemProperties.getString("CFServer.jdbc.url");
        String username = SystemProperties.getString("CFServer.jdbc.username");
        String password = SystemProperties.getString("CFServer.jdbc.password");
        return DriverManager.getConnection(url, username, password);
    }

	/**
	 * Looks up the stored rating for one user and item pair in the database, without involving the
	 * engine. It returns -1.0 when no row matches, or when the connection or query failed.
	 */
	private float getRating(int user, int item)
    {
        float rating = (float)-1.0;
        // With columns rating, userID and itemID, user 7 and item 42, this builds SELECT rating
        // FROM ratings WHERE userID = 7 and itemID = 42.
        String query = new StringBuffer("SELECT ").append(ratingFieldName).append(" FROM ").append(ratingTableName).append(" WHERE ").append(userFieldName).append(" = ").append(user).append(" and ").append(itemFieldName).append(" = ").append(item).toString();
        Connection conn = null;
        ResultSet rs = null;
        try
        {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        }
        catch(SQLException ex)
        {
            System.out.println(new StringBuffer("Fatal Database Error: ").append(ex).toString());
            ex.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer("Exception: ").append(e).toString());
            e.printStackTrace();
        }
        try
        {
            // Only the first matching row is read; any further rows for the same pair are ignored.
            if(rs != null && rs.next())
                rating = rs.getFloat(1);
            // both stay null when the connection or the query failed
            if(rs != null)
                rs.close();
            if(conn != null)
                conn.close();
        }
        catch(SQLException e)
        {
            System.out.println("SQLException:");
            e.printStackTrace();
        }
        return rating;
    }

    /**
     * Returns the IDs of the items this user has rated, as Integer objects in ascending order of
     * item ID. The list is empty when the user has none, or when the connection or query failed.
     */
    private Vector getItems(int user)
    {
        Vector items = new Vector();
        // For user 7 this builds SELECT itemID FROM ratings WHERE userID = 7 order by itemID.
        String query = new StringBuffer("SELECT ").append(itemFieldName).append(" FROM ").append(ratingTableName).append(" WHERE ").append(userFieldName).append(" = ").append(user).append(" order by ").append(itemFieldName).toString();
        Connection conn = null;
        ResultSet rs = null;
        try
        {
            conn = getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
        }
        catch(SQLException ex)
        {
            System.out.println(new StringBuffer("Fatal Database Error: ").append(ex).toString());
            ex.printStackTrace();
        }
        catch(Exception e)
        {
            System.out.println(new StringBuffer("Exception:").append(e).toString());
            e.printStackTrace();
        }
        try
        {
            // Each ID is boxed as an Integer, because the tests read the raw Vector elements back
            // with an Integer cast and intValue.
            while (rs != null && rs.next())
                items.add(new Integer(rs.getInt(1)));
            // both stay null when the connection or the query failed
            if(rs != null)
                rs.close();
            if(conn != null)
                conn.close();
        }
        catch(SQLException e)
        {
            System.out.println("SQLException:");
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Runs the suite in a fixed order: five random users each for singleItemTest1, singleItemTest2
     * and tenItemTest, then one run each of the multi-user, new-ID and invalid-argument tests. Any
     * negative result makes the overall result a failure.
     */
    public void testSeq()
	{
    	System.out.println("############################");
        System.out.println("Test for setRating() ...");
		System.out.println("############################");
		System.out.println("");
		int pass = 1;

        Random r = new Random();
        System.out.println("Start Single Item Test ... ");
        System.out.println("");
        for (int i = 0; i < 5; i++)
        {
            // Each round draws a new user from 1 to maxUser - 1 with the shared generator.
            int user = (int)(r.nextFloat() * (this.maxUser - 1) + 1.0F);
            int t = singleItemTest1(user);
            if (t < 0)
            	pass = -1;
        }

        for (int i = 0; i < 5; i++)
        {
            int user = (int)(r.nextFloat() * (this.maxUser - 1) + 1.0F);
            int t = singleItemTest2(user);
            if (t < 0)
            	pass = -1;
        }

        System.out.println("Start 10 Items Test ... ");
        System.out.println("");
        for (int i = 0; i < 5; i++)
        {
        	int user = (int)(r.nextFloat() * (this.maxUser - 1) + 1.0F);
            int t = tenItemTest(user);
            if (t < 0)
            	pass = -1;
        }

        System.out.println("Start multi user Test ... ");
        System.out.println("");
        int t = multiUserTest();
        if (t < 0)
        	pass = -1;

        System.out.println("Start new user and new item Test ... ");
        System.out.println("");
        t = newItemUserTest();
        if (t < 0)
        	pass = -1;

        System.out.println("Start illegal param Test ... ");
        System.out.println("");
        t = illegalParamTest();
        if (t < 0)
        	pass = -1;

        System.out.println();
        // A test that returned 0 because a user had no items still counts as a pass here. The
        // result line goes to both stdout and stderr, so it stays visible when one of the two
        // streams is redirected.
        if(pass >= 0){
            System.out.println("------ Pass! setRating() Test! ------");
            System.err.println("------ Pass! setRating() Test! ------");
        }else{
            System.out.println("------ Fail! setRating() Test! ------");
            System.err.println("------ Fail! setRating() Test! ------");
        }
        System.out.println();
	}
}
