/*
 * Drives a console menu for a collaborative-filtering prediction engine. A top loop creates or
 * selects a user, and a per-user loop reads a choice and dispatches to methods that prompt for
 * items, types, ratings or counts, call the CF manager or database manager, and print the results.
 * curUser is the shared state: user creation or lookup sets it, and every per-user action reads
 * it. The rating bounds and the no-rating sentinel are copied from the CF manager once, at
 * construction. Menus nest by direct calls, so returning from an inner loop resumes the caller's
 * loop, and the program ends only through System.exit.
 */
package org.valletia.clients.console;

import java.util.Vector;

import org.valletia.server.SystemUtils;

public class ClientTextUI {

    /**
     * Read by every action dispatched from menuGetMainActions; creating a new user also replaces
     * it without entering that menu.
     */
    private User curUser = null;   // cur user, valid after insert or lookup

    private ClientDBManager dbManager;
    private float minRating;
    private float maxRating;
    /**
     * Sentinel value: a rating or prediction equal to it is shown as "<No Rating>" by
     * getRatingValueString.
     */
    private float errRating= 0;
    private ClientCFManager cfManager;

    /**
     * Copies the min, max and error values from the manager once, so a later setCFManager swaps
     * the manager but keeps these cached values; the database manager is the shared instance from
     * getInstance.
     */
    public ClientTextUI(ClientCFManager cfmanager) {
        cfManager = cfmanager;
        minRating = cfManager.getMinRating();
        maxRating = cfManager.getMaxRating();
        errRating = cfManager.getErrRating();
        dbManager = ClientDBManager.getInstance();
    }

    public void setCFManager(ClientCFManager cfmanager) {
        cfManager = cfmanager;
    }

    /**
     * output a String to the user
     * prints message out to system.out
    */
    public static void print(String s) {
        System.out.println(s);
    }

    private static void print() {
        System.out.println();
    }

    /**
      * Begins the console-based interface.
      */
    public void menuStartSession() {
        // Loops forever: after a user is created or selected, control comes back here, and only
        // option 3 leaves, through endSession's System.exit.
        while (true) {
            print();

            print("Welcome to the CF Prediction Engine");
            print("===================================");
            print("Please choose one option:");
            print("1. Create a New User");
            print("2. Existing User: View Ratings/Recommendations or Send Ratings");
            print("3. Exit");

            final int NEW_USER = 1;
            final int EXISTING_USER = 2;
            final int EXIT = 3;

            int choice;   // input choice
            // Re-prompts until the input is exactly 1, 2 or 3; any other integer is silently
            // ignored.
            do {
                choice = Console.readInt("Enter choice: ");
            } while (choice != NEW_USER &&
                     choice != EXISTING_USER &&
                     choice != EXIT);
            if (choice == NEW_USER) {
                // Creating a user sets curUser but does not open the action menu; the user must
                // then select themselves through option 2.
                getUserInfo();
            }
            else if (choice == EXISTING_USER) {
                menuSelectUser();
            }
            else if (choice == EXIT) {
                endSession();
            }
        }
    }

    /**
     * Terminates the JVM with status 0, so no caller code after an endSession call runs.
     */
    private void endSession() {
        print();
        print("Thanks for using the CF Prediction Engine...");
        print();
        System.exit(0);
    }

    /**
     * Prompts until it gets a known name or an empty line; numOfAttempts only decides whether the
     * not-found message comes before the next prompt.
     */
    private void getExistingUserInput() {
        print();
        int numOfAttempts = 1;
        String userName;
        while (true) {
            if (numOfAttempts > 1) {
                print("Error: User name not found. Please try again\n");
            }
            userName = Console.readLine("User Name:");
            if (userName.compareTo("") == 0) {
                // An empty name cancels and returns to menuSelectUser without changing curUser.
                return;
            }
            if (checkUser(userName)) {
                break;
            }
            numOfAttempts++;
        }
        // The user is looked up a second time because checkUser only reports existence; the
        // returned object becomes curUser before the action menu opens.
        curUser = dbManager.clientLookupUser(userName);
        menuGetMainActions();
    }

    /**
     * Returns to menuStartSession only on choice 3; after listing users, or after leaving a
     * selected user's action menu, this menu is shown again.
     */
    private void menuSelectUser() {
        while (true) {
            print();
            print("================================");

            print("1. See a list of existing users");
            print("2. Select a user by name");
            print("3. Return");

            final int VIEW_EXISTING = 1;
            final int ENTER_NAME = 2;
            final int RETURN = 3;

            int choice;
            do {
                choice = Console.readInt("Enter choice: ");
            } while (choice != VIEW_EXISTING &&
                     choice != ENTER_NAME && choice != RETURN);

            if (choice == VIEW_EXISTING) {
                viewExistingUsers();
            }
            else if (choice == ENTER_NAME) {
                getExistingUserInput();
            }
            else if (choice == RETURN) {
                return;
            }
        }
    }

    private void viewExistingUsers() {
        Vector userVector = dbManager.retrieveUserVector();
        print("Existing Usernames:");
        int count = 0;
        // count always ends equal to userVector.size(), one per printed element's toString.
        for (int i = 0; i < userVector.size(); i++) {
            print(userVector.get(i).toString());
            count++;
        }
        print(count+" users");
    }

    /**
     * Re-prompts while the name is already taken, then creates the User locally and stores on it
     * the server-assigned ID returned by addNewUser.
     */
    private void getUserInfo() {
        print();

        String userName = Console.readLine("Enter User Name:");
        while (checkUser(userName)) {
            print("Error: This login ("+userName+") is already in use");
            print("       Please pick another login.");

            userName = Console.readLine("Login Name:");
        }
        curUser = new User(userName);
        curUser.setID(addNewUser(curUser));

    }

    /**
     * Reads an integer and compares it against the float bounds: with bounds 1.0 and 5.0, an input
     * of 0 or 6 re-prompts and 3 is returned. Only whole-number ratings come from here, unlike
     * addRatingList, which reads floats.
     */
    private int getValidRating(String name) {
        int rating = Console.readInt("Rating for "+name+" ("+minRating+"-"+maxRating+"): ");
        while ((rating < minRating) || (rating > maxRating)) {
            print("Only values "+minRating+" through "+maxRating+" are valid. Please try again!");
            rating = Console.readInt(name+" ("+minRating+"-"+maxRating+"): ");
        }
        return rating;
    }

    /**
     * Loops until choice 11 returns to menuSelectUser or choice 12 exits; each action method
     * returns here when it finishes or is cancelled.
     */
    private void menuGetMainActions() {
        while (true) {
            print("===================================");
            print("Client User Name: "+curUser.getUserName());
            print("Server User ID: "+curUser.getID());
            print("===================================");
            String curUserString = " (" + curUser.getUserName() + ")";

            print("Please choose one of the following options");
            // Menu numbers come from the ++i counter, so the printed order must stay in step with
            // the constants and the switch case labels below.
            int i = 0;
            print(++i + ". Set a rating for" + curUserString);
            print(++i + ". Set a list of new ratings for" + curUserString);
            print(++i + ". Retrieve a rating for" + curUserString);
            print(++i + ". Delete a rating by " + curUserString);
            print(++i + ". List all items rated by " + curUserString);
            print(++i + ". List all users who have rated a given item");
            print(++i + ". Predict a rating for" + curUserString);
            print(++i + ". Predict a list of ratings for" + curUserString);
            print(++i + ". Get top n recommendations for" + curUserString);
            print(++i + ". Get top n recommendations of specific type for" + curUserString);
            print(++i + ". Return to user selection menu");
            print(++i + ". Exit the System");
            print("===================================");

            int RATE_ITEM = 1;
            int RATE_ITEM_LIST = 2;
            int GET_RATING = 3;
            int REMOVE_RATING = 4;
            int GET_ITEMRATED_LIST = 5;
            int GET_USERRATED_LIST = 6;
            int GET_PREDICTEDRATING = 7;
            int GET_PREDICTEDRATING_LIST = 8;
            int GET_RECOMMENDATIONS = 9;
            int GET_RECOMMENDATION_BY_TYPE = 10;
            int RETURN = 11;
            int EXIT = 12;

            // Starting at 0 forces at least one prompt; values outside 1..12 are read again.
            int choice = 0;
            while (choice > EXIT || choice < RATE_ITEM) {
                    choice = Console.readInt("Enter choice:");
            }
            // The case labels are literals matching the constants above, so reordering the printed
            // menu means updating both.
            switch (choice) {
                    case 1:
                        addRating();
                        break;
                    case 2:
                        addRatingList();
                        break;
                    case 3:
                        printRating();
                        break;
                    case 4:
                        removeRating();
                        break;
                    case 5:
                        printItemArray();
                        break;
                    case 6:
                        printUserArray();
                        break;
                    case 7:
                        printPredictedRating();
                        break;
                    case 8:
                        printPredictedRatingList();
                       break;
                    case 9:
                        printRecommendations();
                        break;
                    case 10:
                        printRecommendationsByType();
                        break;
                    case 11:
                        return;
                    case 12:
                        endSession();
                        break;
           }
       }
    }

    /**
     * Cancelling item selection returns null and skips the removal; "Item deleted" is printed
     * whenever the manager call returns normally.
     */
    private void removeRating() {
        Item itemChoice = menuPromptItem();
        if (itemChoice == null) {
            return;
        }
        cfManager.removeRating(curUser, itemChoice);
        print("Item deleted");
        print();
    }

    /**
     * True exactly when the database lookup returns a non-null user.
     */
    private boolean checkUser(String userName) {
        User user = dbManager.clientLookupUser(userName);
        if (user == null) {
            return false;
        }
        return true;
    }

    /**
     * Loops until an item is found, which is returned, or choice 4 is made, which returns null to
     * mean cancel; listing items or a failed lookup shows the sub-menu again.
     */
    private Item menuPromptItem() {
        int i,j;

        int BY_CLIENT_NAME = 1;
        int BY_SERVER_ID = 2;
        int LIST_ITEMS = 3;
        int RETURN = 4;

        // Declared outside the loop; it stays null after a failed lookup, so the loop repeats
        // instead of returning.
        Item itemChoice = null;
        while (true) {
            int choice = 0;
            // id -1 and itemName null mean nothing has been entered yet; choice 1 sets only the
            // name and choice 2 only the id.
            int id = -1;   // user item id
            String itemName = null;   // user input item name

            i = 0;
            print();
            print(++i + ". Select by item name");
            print(++i + ". Select by item id");
            print(++i + ". See a list of all possible items (names and ids)");
            print(++i + ". Return to previous menu");
            while (choice > RETURN || choice < BY_CLIENT_NAME) {
                 choice = Console.readInt("Enter choice:");

            }

            switch (choice) {
            case 1:
                itemName = Console.readLine("Enter item name:");
                break;
            case 2:
                id = Console.readInt("Enter item id:");
                break;
            case 3:
                print();
                print("All known item names");
                Vector items = dbManager.clientRetrieveAllItems();
                for (j=0; j<items.size(); j++) {
                    print(items.get(j).toString());
                }
                break;
            case 4:
                return null;
            }

            // Listing (choice 3) skips the lookup and goes straight back to the sub-menu.
            if (choice != LIST_ITEMS) {
                if (itemName == null && id == -1) {
                    System.out.println("This shouldn't happen");
                    System.exit(1);
                }
                else {
                    try {
                        // A name, when given, takes precedence; otherwise the numeric id is looked
                        // up.
                        if (itemName != null) {
                            itemChoice = dbManager.clientLookupItem(itemName);
                        }
                        else {
                            itemChoice = dbManager.clientLookupItem(id);
                        }
                    } catch (ClientNoSuchItemException e) {
                        print("Error: No such item exists in our database.");
                        print();
                    }
                }

                if (itemChoice != null) {
                    return itemChoice;  // input is good.
                }
            }
        }
    }


    private void printItemArray() {
        Rating[] rateArray =  cfManager.getUserRatingList(curUser);//this is list of rating valid for current user
        print(curUser.getUserName() + " has rated the following items:");
        // Prints each rating's toString as the manager returns it; an empty array prints only the
        // heading.
        for (int i = 0; i < rateArray.length; i++) {
            print(rateArray[i].toString());
        }
    }

    private void printUserArray() {
        Item item = menuPromptItem();
        if (item == null) {
            return;
        }
        User[] userArray = cfManager.getItemRatingList(item);
        // The heading depends on whether the array is empty, but the count line is printed in both
        // cases, e.g. "0 users have rated ...".
        if (userArray.length == 0)
            print(" Nobody has rated " + item);
        else
            print(" The following users have rated " + item + " : ");
        for (int i = 0; i < userArray.length; i++) {
            print(userArray[i].toString());
        }
        print(userArray.length + " users have rated " + item);
    }

    /**
     * Add a new DB user to the DB.
     */
    private int addNewUser(User user) {
        print();
        SystemUtils.printDebug("Adding new user to DB...");
        // The ID assigned by the database manager is returned so getUserInfo can store it on the
        // User.
        int userid = dbManager.clientAddNewUser(user);
        print(" New user's ID "+userid);
        return userid;
    }

    private void printRating() {
        print();
        Item itemChoice = menuPromptItem();
        if (itemChoice == null) {
            return;
        }
        Rating rating = cfManager.getRating(curUser, itemChoice);
        // Formatting through ratingToString shows a value equal to errRating as "<No Rating>"
        // rather than as a number.
        print(ratingToString(rating));
        print();
    }

    private void addRating() {
        Item itemChoice = menuPromptItem();
        if (itemChoice == null) {
            return;
        }
        // The item's name labels the prompt, and the int result is passed to the manager as the
        // rating value.
        int rating = getValidRating(itemChoice.getName());
        cfManager.addRating(curUser, itemChoice, rating);
        print();
    }


    private void addRatingList() {
        print();
        // Reads a count, then that many id/rating pairs; each item is built from its id only, so
        // it carries the placeholder name, and ratings may be fractional within min..max.
        int length = Console.readInt("number of items wanted to add new ratings for  ");
        Rating[] newRatingList = new Rating[length];
        for (int i = 0; i < length; i++) {
            int itemID = Console.readInt("item ID wanted to add rating for:  ");
            float rating =Console.readFloat("rating wanted to add: ");
            // Re-prompts on each out-of-range value: with bounds 1.0 and 5.0, an entry of 5.5 is
            // asked for again.
            while ((rating < minRating || rating > maxRating) )
            {
                print("Only values between" + minRating + " and "+ maxRating  + " are valid. Please try again!");
                rating =Console.readFloat("rating wanted to add: ");
            }
            newRatingList[i] = new Rating(curUser, new Item(itemID), rating);
        }
        // The manager returns how many ratings it added, which is what gets printed rather than
        // the requested length.
        int number = cfManager.addRatingList(newRatingList);
        print(" Done! " + number + " rating added.");
    }


    private void printPredictedRating() {
        Item theItem = menuPromptItem();
        if (theItem == null) {
            return;
        }
        Prediction predictedRating = cfManager.getPredictedRating(curUser, theItem);
        print();
        print("==========================");
        // predictionToString shows the sentinel as "<No Rating>" instead of the raw value.
        print(predictionToString(predictedRating));
        print("==========================");
        print();
    }

    private void printPredictedRatingList() {
        print();
        // Collects all ids first, then resolves each to an Item through the database manager, then
        // requests predictions for the whole array in one call.
        int length = Console.readInt("number of items wanted to get predictions for  ");
        int [] itemID = new int[length];
        for (int i = 0; i < length; i++) {
            itemID[i] = Console.readInt("item ID wanted to get prediction for:  ");
        }
        Item [] items = new Item[itemID.length];
        for (int i =0; i< itemID.length; i++) {
            int id = itemID[i];
            items[i] = dbManager.clientLookupItem(id);
        }
        Prediction [] predictedRatings = cfManager.getPredictedRatings(curUser, items);
        // Prints one line per requested id, expecting the returned array to be in the same order
        // and at least length long.
        for(int i =0; i<length; i++) {
            print(predictionToString(predictedRatings[i]));
        }
    }

    private void printRecommendations() {
        print();
        int number = Console.readInt("Number of recommendations wanted:");
        int offset = Console.readInt("Starting from offset  (first rec. is offset 0):");
        // The offset is read even when number is zero or negative; in that case nothing is
        // requested.
        if (number <= 0) {
            print();
            return;
        }
        print();
        print("Up to "+number+" recommendations starting from offset "+offset);
        print("===============================");

        Prediction[] recommendations = cfManager.getRecommendations(curUser, number, offset);

        if (recommendations.length > 0) {
            for (int i = 0; i < recommendations.length; i++) {
                // Numbering restarts at 1 on every request, whatever the offset.
                print((i+1)+". "+recommendations[i]);
            }
        } else {
            print("Server returned no recommendations");
            print("    perhaps the user profile is not large enough");
        }

        print("===============================");
        print();
    }

    private void printRecommendationsByType() {
        Type type = menuPromptType();
        // A null type from menuPromptType cancels before any counts are read.
        if (type == null) {
            return;
        }

        print();
        int number = Console.readInt("Number of recommendations wanted:");
        int offset = Console.readInt("Starting from offset (first rec. is offset 0):");
        if (number <= 0) {
            print();
            return;
        }

        Prediction[] recommendations = cfManager.getRecommendationsByType(
                                             curUser, type, number, offset);
        print();
        if (recommendations.length == 0) {
            print("No more recommendations starting from offset "+offset);
        } else {
            // The header reflects how many came back: with number 10, zero results print "No
            // more...", 4 print "No more than 4...", and 10 print "10 recommendations...".
            if (recommendations.length < number) {
                print("No more than "+recommendations.length+" recommendations starting from offset "+offset);
            } else {
                print(number+" recommendations starting from offset "+offset);
            }
        }
        print("===============================");

        if (recommendations.length > 0) {
           for (int i = 0; i < recommendations.length; i++) {
               print((i+1)+". "+recommendations[i]);
           }
        } else {
           print("No recommendations were returned.");
        }
        print("===============================");
        print();
    }

    /**
     * Returns the chosen Type, or null on cancel; choice 3 lists the types and shows the sub-menu
     * again.
     */
    private Type menuPromptType() {

        final int BY_NAME = 1;
        final int BY_ID = 2;
        final int LIST_TYPES = 3;

        Type type = null;
        while (true) {
            int choice;
            int i = 0;
            print();
            print(++i + ". Enter type by name");
            print(++i + ". Enter type by id");
            print(++i + ". See a list of all types");
            print("");
            do {
                choice = Console.readInt("Enter choice:");
            } while (choice < 0 || choice > LIST_TYPES);

            switch (choice) {
            case 1:
               do {
                  String name = Console.readLine("Enter Name: ");
                  if (name.compareTo("") == 0) {
                     // This break leaves only the do-while, not the switch, so an empty name
                     // returns a null type and cancels the selection.
                     break;
                  }
                  type = dbManager.clientLookupType(name);
               } while (type == null);
               break;
            case 2:
               // Keeps asking for an id until the lookup returns a type.
               do {
                   int id = Console.readInt("Enter Id: ");
                   type = dbManager.clientLookupType(id);
               } while (type == null);
               break;
            case 3:
               printTypes();
               break;
          }
          // Any choice other than 3 returns at once, with either the found type or null.
          if (choice != LIST_TYPES) {
              return type;
          }
       }
    }


    // ==================================
    // Utility functions
    // ==================================

    // convenience method
    private void printTypes() {
        print();
        print("All available types:");
        Type type;
        Vector allTypes =  dbManager.retriveAllTypes();
        for (int i = 0; i < allTypes.size(); i++) {
            // Each element is cast to Type, so the vector must hold only Type objects.
            type = (Type)allTypes.elementAt(i);
            print(type.toString());
        }
    }

    private String getRatingValueString(float ratingValue) {
        String ratingString;
        // Exact float comparison against the sentinel: only a value equal to errRating prints "<No
        // Rating>", and any other value, such as 3.5, prints "3.5".
        if (ratingValue == errRating) {
            ratingString = "<No Rating>";
        }
        else {
            ratingString = ""+ratingValue;
        }
        return ratingString;
    }

    private String ratingToString(Rating rating) {
        // Produces "user, item, value" from the fields' toString and the sentinel-aware value
        // text.
        return ""+
            rating.user+", "+
            rating.item+", "+
            getRatingValueString(rating.ratingValue);
    }

    private String predictionToString(Prediction prediction) {
        // Same layout as Prediction.toString, e.g. "[4.0] Name (id=7)", except that the sentinel
        // is shown as "<No Rating>".
        return "["+getRatingValueString(prediction.getPredictionValue())+"] "+prediction.getItem();
    }
}
