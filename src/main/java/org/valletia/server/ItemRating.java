package org.valletia.server;

import java.io.Serializable;

/**
 * ItemRating class.  This class is a container class
 * for an item rating.  The class has a userID variable,
 * itemID variable, and a rating.
 *
 */


public class ItemRating implements Serializable
{
        private static final long serialVersionUID = 1L;

        /**
         * Plain holder whose three primitive fields are set only by the constructor.
         */
        private int userID;
        private int itemID;
        private float rating;


        /**
         * Return the item rating's user ID.
         *
         * @return userID the rating's user ID
         */

        public int getUserID()
        {
                return userID;
        }

        /**
         * Return the item rating's item ID.
         *
         * @return itemID the rating's item ID
         */

        public int getItemID()
        {
                return itemID;
        }

        /**
         * Return the rating value.
         *
         * @return rating the rating value.
         */

        public float getRating()
        {
                return rating;
        }

        /**
         * ItemRating constructor.  Takes a user id, an item id, and a rating.
         *
         * @param userID  the user id associated with the rating.
         * @param itemID  the item id associated with the rating.
         * @param rating the rating value.
         */

        public ItemRating(int userID, int itemID, float rating)
        {
                this.userID = userID;
                this.itemID = itemID;
                this.rating = rating;
        }
}
