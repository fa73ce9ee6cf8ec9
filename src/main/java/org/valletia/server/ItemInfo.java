package org.valletia.server;

/**
 * Item object class.
 *
 */


public class ItemInfo extends CFSynchronize
{
        /**
         * Cache hash holding the user ratings of the item, keyed by user id.
         */
        private IntHashMap itemRatingsHash;

        /**
         * The item mean.
         */

        private float itemMean;

        /**
         * The item standard deviation.
         */

        private float itemSD;

        /**
         * The minimum item rating allowed.
         */

        private float minRating = SystemProperties.getFloat("CFServer.db.minRating",0.0F);

        /**
         * The cumulated sum of item ratings.
         */

        private float x;

        /**
         * The cumulated sum of squared item ratings.
         */

        private float x2;

        /**
         * The number of user ratings on the item.
         */

        private int num;

        /**
         * Adds a user rating to the item
         *
         * @param rating the item rating to be added
         */

        public synchronized void addRating(ItemRating rating)
        {
                // The running sums x, x2 and num let the mean and SD be updated without rescanning
                // the ratings.
                float itemRating = rating.getRating();

                // For the first rating the SD is fixed at 0, because the sample formula divides by
                // num-1, which would be 0.
                if(num == 0)
                {
                        //Updating item rating count
                        num++;

                        //Updating new rating stats
                        x = itemRating;
                        x2 = itemRating * itemRating;

                        //Creating new mean and standard deviation
                        setItemSD(0f);
                        setItemMean(itemRating);

                }
                else
                {
                        //Updating item rating count
                        num++;

                        //Updating new rating stats
                        x += itemRating;
                        // The SD below is sqrt((x2 - x*x/num)/(num-1)). For example, ratings 2 and
                        // 4 give x=6, x2=20, num=2, so (20-18)/1=2, SD≈1.414 and mean 3.
                        x2 += itemRating * itemRating;

                        //Creating new mean and standard deviation
                        setItemSD((float)Math.sqrt( (x2-x*x/num)/(num-1)));
                        setItemMean(x/num);

                }
             // Add Rating to Hash Table
             getItemRatingsHash().put(rating.getUserID(),rating);
        }

        /**
         * Removes a user rating from the item.
         *
         * @param userID the user id of the rating being removed.
         */

        public synchronized void removeRating(int userID)
        {
                ItemRating rating = null;
                float itemRating = 0;

                // The stored rating is fetched before removal so its value can be subtracted from
                // the sums.
                rating = (ItemRating)getItemRatingsHash().get(userID);

                try {
                        getItemRatingsHash().remove(userID);
                        // For an unknown user this is null and the exception is caught below, so
                        // the sums stay unchanged.
                        itemRating = rating.getRating();
                }
                catch (Exception e)
                {
                        //This item is not currently in the cache
                        System.out.println("Item  not currently cached.  Cannot remove.");
                        return;
                }

                // Removing the last rating resets everything to minRating-1000, the same value the
                // single-argument constructor uses. With minRating 0 that is -1000, below any
                // allowed rating.
                if(num == 1)
                {
                        //Updating item rating count
                        num--;

                        //Updating new rating stats
                        x = minRating-1000;
                        x2 = minRating-1000;

                        //Creating new mean and standard deviation
                        setItemSD(minRating-1000);
                        setItemMean(minRating-1000);

                }
                else
                {
                        //Updating item rating count
                        num--;

                        //Updating new rating stats
                        x -= itemRating;
                        x2 -= itemRating * itemRating;

                        //Creating new mean and standard deviation; one rating left has SD 0, as in
                        //addRating
                        setItemSD(num == 1 ? 0f : (float)Math.sqrt( (x2-x*x/num)/(num-1)));
                        setItemMean(x/num);

                }

        }

        /**
         * Returns the itemRatingsHash hash.
         *
         * @return IntHashMap the itemRatingsHash.
         */

        public synchronized IntHashMap getItemRatingsHash()
        {
                return itemRatingsHash;
        }

        /**
         * Sets a new ratings hash.
         *
         * @param     itemRatingsHash new items rating hash.
         */

        public synchronized void setItemRatingsHash(IntHashMap itemRatingsHash)
        {
                this.itemRatingsHash = itemRatingsHash;
        }

        /**
         * Returns the itemMean.
         *
         * @return float the itemMean.
         */

        public synchronized float getItemMean()
        {
                return itemMean;
        }

        /**
         * Sets a new item mean.
         *
         * @param     itemMean new item mean.
         */

        public synchronized void setItemMean(float itemMean)
        {
                this.itemMean = itemMean;
        }

        /**
         * Returns the standard deviation.
         *
         * @return float the standard deviation.
         */

        public synchronized float getItemSD()
        {
                return itemSD;
        }

        /**
         * Sets a new item standard deviation.
         *
         * @param     itemSD new item standard deviation.
         */

        public void setItemSD(float itemSD)
        {
                this.itemSD = itemSD;
        }

        /**
         * Item constructor.
         *
         * @param itemID      item's id.
         * @param itemRatings item's rating hash.
         * @param itemMean    item's mean rating.
         * @param itemSD      item's rating standard deviation.
         * @param x           item's x(sum of ratings) coord.
         * @param x2          item's x^2(sum of squared ratings) coord.
         * @param num         item's num of ratings.
         */

        public ItemInfo(int itemID, IntHashMap itemRatings, float itemMean, float itemSD, float x, float x2, int num)
        {
                // Later add and remove updates build on x, x2 and num as given, so these must
                // agree with itemRatings.
                setItemRatingsHash(itemRatings);
                setItemMean(itemMean);
                setItemSD(itemSD);
                this.x = x;
                this.x2 = x2;
                this.num = num;

        }

        /**
         * Simple Item constructor
         *
         * @param itemID item's id.
         */


        public ItemInfo(int itemID)
        {
                setItemRatingsHash(new IntHashMap());
                setItemMean(minRating-1000);
                setItemSD(minRating-1000);
                // addRating() overwrites these sums while num is 0.
                x = -999;
                x2 = -999;
                num = 0;
        }
}
