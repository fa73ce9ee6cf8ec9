package org.valletia.server;

import java.util.LinkedList;

/**
 * This class is the holding class for rating arrays.
 * This class uses two arrays for storing a user's ratings.
 * The first array holds the user's associtated itemID's,
 * and the second array the ratings themselves.  The two arrays
 * are correlated -- each rating in one array associates to the same
 * index of its itemID.
 *
 */


public class RatingArrays
{
        /**
         * ids is kept sorted ascending over [0, length), and ratings[i] belongs to ids[i]. Slots
         * from length upward are spare capacity. Both arrays are public, so outside writes can
         * break the order binarySearch relies on.
         */
        public int ids[];
        public float ratings[];
        private int length;
        private int incrementSize;

        /**
         * Add a item-rating pair to the rating array.
         *
         * @param id  the item id to the rating pair.
         * @param rating the rating
         */

        public void addRating(int id, float rating)
        {
                int size = length;
                // pos is either the index of id or the point where it must be inserted to keep ids
                // sorted.
                int pos = binarySearch(id, 0, size);

                //If the id already exists, it is an update, not an insert.
                //Need to just update the rating in place
                if((pos < size) && (ids[pos] == id))
                {
                     ratings[pos] = rating;

                     return;
                }

                // Must run before the shift below, which writes index size.
                checkSize();

                // Shifts the tail up one slot, working backwards so nothing is overwritten. For
                // example, ids [3,7,9] with id 5 inserted gives pos=1 and then [3,5,7,9].
                for(int x = size; x > pos; x--)
                {
                        ids[x] = ids[x-1];
                        ratings[x] = ratings[x-1];
                }

                ids[pos] = id;
                ratings[pos] = rating;
                length++;
        }

        /**
         * Remove the associated item-rating pair for the item ID.
         *
         * @param id  the item id to remove.
         */

        public void removeRating(int id)
        {
                int size = length;
                int pos = binarySearch(id, 0, size);

                //Only remove if the id exists; shift the following entries down
                if((pos < size) && (ids[pos] == id))
                {
                     // length shrinks first, so the loop copies entries from pos+1 down through
                     // the old last entry. The old last slot keeps a stale value past length.
                     size = --length;

                     for(int x = pos; x < size; x++)
                     {
                        ids[x] = ids[x+1];
                        ratings[x] = ratings[x+1];
                     }

                     return;
                }

        }

        /**
         * Return the rating associated with the given item id.
         *
         * @param id the item's rating to find.
         * @return float the rating, or -999 if the id is not present
         */

        public float getRating(int id)
        {
                int pos = binarySearch(id, 0, length);
                int size = length;

                if((pos < size) && (ids[pos] == id))
                {
                        return ratings[pos];
                }

                // A stored rating of -999 cannot be told apart from a missing id.
                return -999;
        }

        /**
         * Checks to see if there is enough room to add another item to the array.
         * If there is not, increment the array size.
         */

        private final void checkSize()
        {
                if(ids.length < length)
                {
                        return;
                }

                // Grows by incrementSize. For example, length 30 with incrementSize 20 gives
                // arrays of 50 with the first 30 entries copied.
                int newItemsArray[] = new int[length+incrementSize];
                float newRatingsArray[] = new float[length+incrementSize];

                for(int x = 0; x < length; x++)
                {
                        newItemsArray[x] = ids[x];
                        newRatingsArray[x] = ratings[x];
                }


                ids = newItemsArray;
                ratings = newRatingsArray;
        }

        /**
         * A binary search of the item array for the given value.  If the value does
         * not find the item value in the array, the return postion is the index position
         * the value should be placed at.
         *
         * @param key  the item id to insert or replace
         * @param from the lower item array index to start at
         * @param to the upper item array index to end at
         *
         * @return retval the index of the item searched for
         */


        private final int binarySearch(int key, int from, int to)
        {
                // Searches the half-open range [from, to). If the key is absent, low ends at the
                // first index with a larger id, which is its insertion point. For example, ids
                // [3,7,9] and key 8: mid 1 gives low 2, then mid 2 gives high 2, and 2 is
                // returned.
                int low = from;
                int high = to;

                while(low != high)
                {
                        int mid = (low + high) / 2;


                        if(key == ids[mid])
                        {
                                return mid;
                        }
                        else if(key < ids[mid])
                        {
                                high = mid;
                        }
                        else
                        {
                                low = mid + 1;
                        }
                }

                return  low;
        }

        /**
         * A quicksort of the id array, keeping the ratings array aligned with it.
         *
         * @param start the lower index position of the array to sort.
         * @param end the upper index position of the array to sort.
         */


        private final void quicksort(int start, int end)
        {
                // Sorts ids ascending and swaps ratings alongside so each pair stays together. The
                // array-taking constructors rely on this for the order binarySearch needs.
                if(start < end)
                {
                        int pivot = partition(start, end);
                        quicksort(start, pivot-1);
                        quicksort(pivot+1, end);
                }
        }

        /**
         * Support function for quicksort.  Partitions the range around the
         * id at the end position and returns the pivot's final index.
         *
         * @param start the lower index position of the range.
         * @param end the upper index position of the range.
         */

        private final int partition(int start, int end)
        {
                // The pivot is the last id in the range. The scans move smaller ids to the left
                // and ids at least as large to the right.
                int pivot = ids[end];

                int left = start;
                int right = end - 1;

                while(left < right)
                {

                        while(ids[left] < pivot)
                        {
                                left++;
                        }

                        while((right >= 0) && (pivot <= ids[right]))
                        {
                                right--;
                        }

                        if(left < right)
                        {
                                int tempInt = ids[left];
                                ids[left] = ids[right];
                                ids[right] = tempInt;

                                float tempFloat = ratings[left];
                                ratings[left] = ratings[right];
                                ratings[right] = tempFloat;
                        }
                }

                // Moves the pivot into the position where the scans met, when the id there is
                // not smaller; ids after it may be larger even when that id equals the pivot.
                if(pivot <= ids[left])
                {
                        int tempInt = ids[left];
                        ids[left] = ids[end];
                        ids[end] = tempInt;

                        float tempFloat = ratings[left];
                        ratings[left] = ratings[end];
                        ratings[end] = tempFloat;

                        end = left;
                }

                return end;


        }

        /**
         * Returns the ids array
         *
         * @return ids The id array contents.
         */

        public int[] getIds()
        {
                return ids;
        }

        /**
         * Returns the ratings array
         *
         * @return ratings The rating array contents.
         */

        public float[] getRatings()
        {
                return ratings;
        }

        /**
         * Returns array length.
         *
         * @return int the array length.
         */

        public int getLength()
        {
                return length;
        }

        /**
         * Returns the array increment size
         *
         * @return int the increment size.
         */

        public int getIncrementSize()
        {
                return incrementSize;
        }

        /**
         * Sets the array increment size
         *
         * @param incrementSize the increment size.
         */

        public void setIncrementSize(int incrementSize)
        {
                this.incrementSize = incrementSize;
        }

        public String toString()
        {
                String ret = "Ratings array has the following ids:ratings\n";

                for(int x = 0; x < length; x++)
                {
                        ret += ids[x] + ":" + ratings[x] + "\n";
                }

                ret += "\n";

                return ret;
        }

        public LinkedList getRatingsList()
        {
                LinkedList retval = new LinkedList();

                for(int x = 0; x < length; x++)
                {
                        // The user id is 0 in each ItemRating, because this structure stores only
                        // item ids and ratings.
                        retval.add(new ItemRating(0,ids[x],ratings[x]));
                }

                return retval;
        }

        public ItemRating[] getItemRatingsArray()
        {
                ItemRating retval[] = new ItemRating[length];

                for(int x = 0; x < length; x++)
                {
                      retval[x] = new ItemRating(0,ids[x],ratings[x]);
                }

                return retval;
        }

        public boolean containsKey(int key)
        {
                // binarySearch returns length for a key above every stored id, so the bound is
                // checked before indexing.
                int pos = binarySearch(key, 0, length);

                if(pos >= length)
                {
                        return false;
                }

                if(ids[pos] == key)
                {
                        return true;
                }

                return false;
        }

        public RatingArrays(int size)
        {
                length = 0;
                // Ten slots beyond the requested size are allocated, so size+10 ratings fit before
                // the arrays first grow.
                ids = new int[size+10];
                ratings = new float[size+10];
                incrementSize = 20;
        }

        public RatingArrays(int ids[], float ratings[])
        {
                // The caller's arrays are kept and sorted in place. length comes from ids, so
                // ratings must be at least as long.
                this.ids = ids;
                this.ratings = ratings;
                this.length = ids.length;
                incrementSize = 20;

                // With empty arrays this is quicksort(0, -1), which does nothing.
                quicksort(0, ids.length-1);
        }

        public RatingArrays(int size, int incrementSize)
        {
                length = 0;
                ids = new int[size+10];
                ratings = new float[size+10];
                this.incrementSize = incrementSize;
        }

        public RatingArrays(int ids[], float ratings[], int incrementSize)
        {
                this.ids = ids;
                this.ratings = ratings;
                this.length = ids.length;
                this.incrementSize = incrementSize;

                quicksort(0, ids.length-1);
        }
}
