package org.valletia.clients.console;

import java.rmi.Naming;
import java.rmi.RemoteException;

import org.valletia.server.CFEngine;
import org.valletia.server.CFIllegalListParameterException;
import org.valletia.server.CFIllegalParameterException;
import org.valletia.server.CFInternalErrorException;
import org.valletia.server.ItemPrediction;
import org.valletia.server.ItemRating;
import org.valletia.server.SystemProperties;

/**
 * Singleton front end to the remote CFEngine. Every call retries without limit on RemoteException
 * by reconnecting first. An illegal-parameter error ends the JVM. Where CFInternalErrorException
 * is caught, the third one ends the JVM. Server ids in results are mapped back to local User and
 * Item objects through ClientDBManager.
 */
public class ClientCFManager
{
    private static ClientCFManager ourInstance = null;
    private CFEngine server = null;
    private ClientDBManager dbManager;
    private String cfEngineHost = null;

    /**
     * Only the first caller's host is used. Later calls return the existing instance and ignore
     * serverHostName.
     */
    public synchronized static ClientCFManager getInstance(String serverHostName)
    {
        if (ourInstance == null)
        {
            ourInstance = new ClientCFManager(serverHostName);
        }
        return ourInstance;
    }

    //CONSTRUCTOR
    private ClientCFManager(String host)
    {
        dbManager = ClientDBManager.getInstance();
        if (host == null)
        {
            cfEngineHost = "localhost";
        }
        else
        {
            cfEngineHost = host;
        }
        connectToServer();
    }

    private void connectToServer()
    {
        // Connect to server and get reference for CFEngine object
        String url = "rmi://" + cfEngineHost + "/";
        String bindName = SystemProperties.getString("CFClient.rmi.objectname");
        try
        {
            server = (CFEngine)Naming.lookup(url + bindName);
            String resultString = server.test();
            System.err.println(resultString);
        }
        catch (Exception e)
        {
            System.err.println("Error: Cannot connect to service \"cfengine\" via RMI registry on "
                               + cfEngineHost +
                               e
            );
            e.printStackTrace();
            System.exit(1);
        }
    }


    //Set the server
    public void setServer(CFEngine engine)
    {
        // Replaces the remote reference. A later RemoteException in any call still goes through
        // connectToServer, which overwrites this with a fresh registry lookup.
        server = engine;
    }


    // Retrieves a list of all the users who have rated the specifies item
    public User[] getItemRatingList(Item item)
    {
        User userArray[];
        ItemRating idArray[] = null;
        boolean keepTrying = true;
        int id;
        // Leaves the loop only after a successful call, so idArray is assigned from the server
        // before it is used below.
        while (keepTrying)
        {
            try
            {

                idArray = server.getItemRatingList(item.getID());
                keepTrying = false;

            }
            catch (RemoteException e)
            {

                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {

                e.printStackTrace();
                System.exit(1);
            }

        }
        userArray = new User[idArray.length];
        for (int i = 0; i < idArray.length; i++)
        {
            // clientLookupUser returns null for ids missing from the local user table, so entries
            // of userArray can be null.
            id = idArray[i].getUserID();
            userArray[i] = dbManager.clientLookupUser(id);
        }
        return userArray;

    }


    // Retrieves a list of all the ratings that the specifed user has supplied
    public Rating[] getUserRatingList(User user)
    {
        boolean keepTrying = true;
        ItemRating[] irArray;
        Rating[] ratingArray;
        while (keepTrying)
        {
            try
            {
                irArray = server.getUserRatingList(user.getID());
                keepTrying = false;
                // The conversion runs inside the try, so a RemoteException from the server call
                // reconnects and repeats the whole call and mapping.
                ratingArray = new Rating[irArray.length];
                for (int i = 0; i < irArray.length; i++)
                {
                    // clientLookupItem(int) never returns null, so every Rating gets an Item even
                    // for ids missing from the local item table.
                    int id = irArray[i].getItemID();
                    ratingArray[i] =
                      new Rating(user, dbManager.clientLookupItem(id), irArray[i].getRating());
                }
                return ratingArray;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {
                e.printStackTrace();
                System.exit(1);
            }

        }
        return null;
    }


    // Retrieves the rating that the specified user has submitted for the specifed item
    public Rating getRating(User user, Item item)
    {
        boolean keepTrying = true;
        // Counts only internal server errors; RemoteException retries do not count. For example,
        // two internal errors followed by success return normally, while a third internal error
        // exits.
        int noTries = 0;
        ItemRating rating = null;
        while (keepTrying)
        {
            try
            {
                rating = server.getRating(user.getID(), item.getID());
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {
                // The wrong user or the wrong item id was entered.
                e.printStackTrace();
                System.exit(1);
            }


            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }


        }
        // Reached only after a successful getRating call.
        return new Rating(user, item, rating.getRating());
    }


    // Submits a new rating or updates an old one
    public void addRating(User user, Item item, int rating)
    {
        boolean keepTrying = true;
        int noTries = 0;

        while (keepTrying)
        {
            try
            {
                // Add the specified rating to the server
                server.setRating(user.getID(), item.getID(), rating);
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {
                // Probably rating <0 or rating > Max rating supported by server.
                e.printStackTrace();
                System.exit(1);
            }

            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }


        }
    }


    // Adds multiple ratings to the server, matched by id.
    public int addRatingList(Rating[] ratings)
    {
        boolean keepTrying = true;
        int noTries = 0;
        ItemRating[] newRatingList;
        Rating r;
        int number = 0;

        // Create new rating list of type required by the RM
        newRatingList = new ItemRating[ratings.length];
        // The conversion is done once before the loop, so every retry resends the same list. An
        // empty input sends an empty list.
        for (int i = 0; i < ratings.length; i++)
        {
            r = ratings[i];
            newRatingList[i] = new ItemRating(r.getUser().getID(), r.getItem().getID(), r.getRatingValue());
        }

        // number keeps the value setRatingList returns on the successful attempt. It stays 0 until
        // then.
        while (keepTrying)
        {
            try
            {
                // Add the specified ratings to the server
                number = server.setRatingList(newRatingList);
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalListParameterException e)
            {
                // the ratingList parameter is corrupt or some of the item Ids is invalid or some of the ratings
                // is invalid (rating<0 or rating>MAX_RATING).
                System.err.println("Only " + e.getNumSuccessfull() + " ratings were sucessfully added");
                e.printStackTrace();
                System.exit(1);
            }
            catch (CFInternalErrorException e)
            {
                // There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return number;
    }


    // Removes the rating that the specifed user has submitted for the specifed item
    public void removeRating(User user, Item item)
    {
        boolean keepTrying = true;
        int noTries = 0;

        while (keepTrying)
        {
            try
            {
                server.removeRating(user.getID(), item.getID());
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {

                // Probably rating <0 or rating > Max rating supported by server.
                e.printStackTrace();
                System.exit(1);
            }
            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
    }


    /**
     * Reports items.length after a successful call. The server's return value is not read, and a
     * failed attempt resets the count to 0 before the next try.
     */
    public int removeRatingList(User user, Item[] items)
    {
        boolean keepTrying = true;
        int noTries = 0;
        int[] idList;
        int numRemoved = 0;

        // Create new rating list of type required by the RM
        idList = new int[items.length];
        // Ids keep the order of items. An empty array still makes one server call.
        for (int i = 0; i < items.length; i++)
        {
            idList[i] = items[i].getID();
        }

        while (keepTrying)
        {
            try
            {
                server.removeRatingList(user.getID(), idList);
                keepTrying = false;
                numRemoved = idList.length;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalListParameterException e)
            {
                // the ratingList parameter is corrupt or some of the item Ids is invalid or some of the ratings
                // is invalid (rating<0 or rating>MAX_RATING).
                System.err.println("Only " + e.getNumSuccessfull() + " ratings were sucessfully removed");
                e.printStackTrace();
                System.exit(1);
                numRemoved = 0;
            }
            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
                numRemoved = 0;
            }
        }
        return numRemoved;
    }


    // Retrieves for a given item the prediciton for this item.
    public Prediction getPredictedRating(User user, Item item)
    {
        boolean keepTrying = true;
        int noTries = 0;
        ItemPrediction predictedRating = null;

        while (keepTrying)
        {
            try
            {
                predictedRating = server.getPredictedRating(user.getID(), item.getID());
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalParameterException e)
            {

                // the userId is invalid. Or there exists no rating for the specified userId, itemId pair
                e.printStackTrace();
                System.exit(1);
            }
            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        return new Prediction(item, predictedRating.getPrediction());
    }


    /**
     * Pairs result i with itemArray[i], so this depends on the server answering in the order of
     * itemIDs. For example, items [A, B] with ids [7, 9] give [Prediction(A, p[0]), Prediction(B,
     * p[1])]. A result longer than itemArray throws ArrayIndexOutOfBoundsException.
     */
    public Prediction[] getPredictedRatings(User user, Item[] itemArray)
    {
        boolean keepTrying = true;
        int noTries = 0;
        Prediction[] predictedRatings;
        // This pre-sized array is replaced by the server's result before it is read.
        ItemPrediction[] predictedRatingValues = new ItemPrediction [itemArray.length];
        int[] itemIDs = new int[itemArray.length];
        Item item;

        for (int i = 0; i < itemArray.length; i++)
        {
            item = itemArray[i];
            itemIDs[i] = item.getID();
        }

        while (keepTrying)
        {
            try
            {
                predictedRatingValues =
                  server.getPredictedRatingList(user.getID(),
                                                itemIDs);
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }
            catch (CFIllegalListParameterException e)
            {

                // the itemId parameter is corrupt or probably contains an invalid id
                e.printStackTrace();
                System.exit(1);
            }
            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }

        predictedRatings = new Prediction[predictedRatingValues.length];
        for (int i = 0; i < predictedRatingValues.length; i++)
        {
            predictedRatings[i] = new Prediction(itemArray[i], predictedRatingValues[i].getPrediction());
        }
        return predictedRatings;
    }


    // Returns the predicted ratings for the toplist of recommendations.
    public Prediction[] getRecommendations(User user, int number, int offset)

    {
        Prediction recommendedItems[];
        boolean keepTrying = true;
        int noTries = 0;
        long stop;
        long start;
        ItemPrediction[] recommendations = null;

        // Get the recommendations.
        start = System.currentTimeMillis();

        // The time printed below covers the whole loop, including reconnects and internal-error
        // retries, not just one server call.
        while (keepTrying)
        {
            try
            {
                recommendations = server.getRecommendations(user.getID(), number, offset);
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();

            }

            catch (CFIllegalParameterException e)
            {

                //CFIllegalParamterException -  the userId is invalid
                e.printStackTrace();
                System.exit(1);
            }


            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }

        stop = System.currentTimeMillis();
        System.err.println("Clock time for top N recommendation= "+ (stop-start));

        // Convert the recommendations to predictions for the looked up items
        recommendedItems = new Prediction[recommendations.length];
        for (int i = 0; i < recommendations.length; i++)
        {
            // Items missing from the local table still yield a non-null Item, so every
            // recommendation keeps a slot in the result.
            Item item = dbManager.clientLookupItem(recommendations[i].getItemID());

            recommendedItems[i] = new Prediction(item, recommendations[i].getPrediction());
        }
        return recommendedItems;
    }


    /**
     * Returns a list of predictions, one for each of the "number" recommendations with
     * an offset of "offset" using only items belonging to the given item type.
     */
    Prediction[] getRecommendationsByType(User user,
                                          Type type,
                                          int number,
                                          int offset)

    {
        boolean keepTrying = true;
        int noTries = 0;
        ItemPrediction[] recommendations = null;
        while (keepTrying)
        {
            try
            {
                recommendations = server.getRecommendationsByType(user.getID(),
                                                                  number,
                                                                  offset,
                                                                  type.getTypeId());
                keepTrying = false;
            }
            catch (RemoteException e)
            {
                connectToServer();
            }

            catch (CFIllegalParameterException e)
            {

                //CFIllegalParameterException -  the userId is invalid
                e.printStackTrace();
                System.exit(1);
            }


            catch (CFInternalErrorException e)
            {
                //  There is some internal server error - try again for a few times then exit the client

                noTries++;
                if (noTries >= 3)
                {
                    e.printStackTrace();
                    System.exit(1);
                }
            }


        }


        // Output order and length follow the server's recommendation array.
        Prediction[] predictions = new Prediction[recommendations.length];
        for (int i = 0; i < recommendations.length; i++)
        {
            ItemPrediction recommendation = recommendations[i];
            Item item = dbManager.clientLookupItem(recommendation.getItemID());
            predictions[i] = new Prediction(item, recommendation.getPrediction());
        }

        return predictions;
    }

    /**
     * Retries only on RemoteException, with no limit. The -1 is always overwritten, because the
     * loop breaks only after a successful call.
     */
    public float getMinRating()
    {
        float rating = -1;
        while (true)
        {
            try
            {
                rating = server.getMinRating();
                break;
            }
            catch (RemoteException e)
            {
                connectToServer();
            }

        }
        return rating;
    }

    /**
     * Leaves only by returning the server value. A failed reconnect ends the JVM inside
     * connectToServer.
     */
    public float getMaxRating()
    {
        while (true)
        {
            try
            {
                return server.getMaxRating();
            }
            catch (RemoteException e)
            {
                connectToServer();
            }

        }
    }


    /**
     * Same retry rule as getMaxRating.
     */
    public float getErrRating()
    {
        while (true)
        {
            try
            {
                return server.getErrRating();
            }
            catch (RemoteException e)
            {
                connectToServer();
            }

        }
    }

}
