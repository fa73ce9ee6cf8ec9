/*
 * Holds one user's rating of one item as a float, and each part can be reassigned after
 * construction.
 */
package org.valletia.clients.console;

public class Rating {

        User user;
	Item item;
	float ratingValue;

	public User getUser() { return user; }

        public void setUser(User u) {
            user = u;
        }

	public Item getItem() { return item; }

        public void setItem(Item i) {
            item = i;
        }

	public float getRatingValue() { return ratingValue; }

        /**
         * The int widens to the float field, so 4 is stored as 4.0; a fractional value can only be
         * set through the constructor.
         */
        public void setRatingValue(int val) {
            ratingValue = val;
        }

        public String toString() {
            return user + ", " + item + ", " + ratingValue;
        }

	public Rating(User user, Item item, float value) {
            this.user = user;
            this.item = item;
            ratingValue = value;
        }
}
