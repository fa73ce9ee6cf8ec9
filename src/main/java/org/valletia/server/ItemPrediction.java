package org.valletia.server;

import java.io.Serializable;

/**
 * ItemPrediction class.  This class is a container class
 * for an item prediction.  The class has a userID variable,
 * itemID variable, and a predicted rating.
 *
 */


public class ItemPrediction implements Serializable
{
        /**
         * Plain holder whose three primitive fields are set only by the constructor. There are no
         * setters.
         */
        private int userID;
        private int itemID;
        private float prediction;


        /**
         * Return the item prediction user ID.
         *
         * @return userID the prediction's user ID
         */

        public int getUserID()
        {
                return userID;
        }

        /**
         * Return the item prediction's item ID.
         *
         * @return itemID the prediction's item ID
         */

        public int getItemID()
        {
                return itemID;
        }

        /**
         * Return the item prediction rating.
         *
         * @return prediction the predicted rating.
         */

        public float getPrediction()
        {
                return prediction;
        }

        /**
         * ItemPrediction constructor.  Takes a user id, an item id, and a predicted rating.
         *
         * @param userID  the user id associated with the prediction.
         * @param itemID  the item id associated with the prediction.
         * @param prediction the predicted rating.
         */

        public ItemPrediction(int userID, int itemID, float prediction)
        {
                // No checks are made, so any ids and any prediction value are stored as given.
                this.userID = userID;
                this.itemID = itemID;
                this.prediction = prediction;
        }
}
