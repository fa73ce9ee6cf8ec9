package org.valletia.clients.console;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import org.valletia.server.SystemProperties;

/**
 * Singleton JDBC access to the user, item and type tables. One lazily opened Connection is shared
 * by all queries. Any database error ends the JVM; the only other failure reported is
 * clientLookupItem(String) finding no row.
 */
public class ClientDBManager {
    private static ClientDBManager ourInstance = null;

    private Connection conn = null;
    /**
     * These names are concatenated into the SQL text; only lookup values go through placeholders.
     * The column constants must match the literal "UserID" and "UserName" read in
     * clientLookupUser.
     */
    private static String userTableName = "USER_TABLE";
    private static String userTableNameField = "UserName";
    private static String userTableIdField = "UserID";
    private static String itemTableName = "ITEM_TABLE";
    private static String itemTableNameField = "ItemName";
    private static String itemTableIdField = "ItemID";
    private Statement stmt = null;
    private static String typeTableName = "TYPE_TABLE";
    private static String typeTableIdField = "TypeID";
    private static String typeTableNameField = "TypeName";

    public static synchronized ClientDBManager getInstance()
    {
        if (ourInstance == null)
        {
            ourInstance = new ClientDBManager();
        }
        return ourInstance;
    }

    private ClientDBManager()
    {

    }

    /**
     * Opens the connection once and returns early afterwards. A retry after a SQLException
     * therefore reuses the same Connection rather than opening a new one.
     */
    public void getConnection() throws SQLException
    {
        String url, user, password;
        String drivers;

        // If the connection already is made, then return.
        if (conn != null)
        {
            return;
        }

        // Register JDBC drivers
        drivers = SystemProperties.getString("CFClient.jdbc.drivers");
        // DriverManager reads jdbc.drivers when it first initialises, so this only takes effect if
        // set before the first DriverManager use in the JVM.
        if (drivers != null)
        {
            System.setProperty("jdbc.drivers", drivers);
        }


        // Connect to the database
        url = SystemProperties.getString("CFClient.jdbc.url");
        user = SystemProperties.getString("CFClient.jdbc.username");
        password = SystemProperties.getString("CFClient.jdbc.password");

        conn = DriverManager.getConnection(url, user, password);

    }


    // Retrive all item types from the database.
    public Vector retriveAllTypes()
    {
        // Selects id then name, matching getInt(1) and getString(2) below.
        String query = "SELECT " + typeTableIdField + ", " + typeTableNameField + " FROM " + typeTableName;
        ResultSet rs = null;
        SQLException e1;

        try
        {
            // Establish connection
            getConnection();

            // Create a Statement
            stmt = conn.createStatement();

            // Execute the query and obtain the results
            rs = stmt.executeQuery(query);
        }


        catch (SQLException e)
        {
            System.out.println("SQLException:");
            e1 = e;
            while (e1 != null)
            {
                System.out.println("SQLState: " + e1.getSQLState());
                System.out.println("Message: " + e1.getMessage());
                System.out.println("Vendor: " + e1.getErrorCode());
                e1 = e1.getNextException();
                System.out.println("");
            }
            System.exit(1);
        }

        // Add the retrieved types to a Vector
        Vector typeVector = new Vector();
        try
        {
            // The rs null check is a guard; if the query failed, the JVM has already exited.
            while (rs != null && rs.next())
            {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                Type t = new Type(id, name);
                typeVector.add(t);
            }
            // closing the statement closes its result set too
            stmt.close();
        }

        catch (SQLException e)
        {
            System.out.println("SQLException:");
            System.exit(1);
        }

        return typeVector;
    }


    // Tries to look up the specifed item in the database.
    public Item clientLookupItem(int itemId)
    {
        // Never returns null, unlike the name-based lookup, which throws when no row matches.
        String statement;
        Item matchedItem;
        ResultSet rs;
        PreparedStatement ps;

        int id = 0;
        String name;

        statement = "SELECT * FROM " + itemTableName +
                    " WHERE " + itemTableIdField + " = ?";

        matchedItem = null;
        try
        {
            // Establish connection
            getConnection();

            ps = conn.prepareStatement(statement);
            ps.setInt(1, itemId);

            rs = ps.executeQuery();
            // Only the first matching row is used.
            boolean itemExists = rs.next();
            if (itemExists)
            {
                id = rs.getInt(itemTableIdField);
                name = rs.getString(itemTableNameField);
                matchedItem = new Item(id, name);
            }
            ps.close();

        }
        catch (Exception ex)
        {
            System.err.println("Exception while accessing database: " + ex.toString());
            System.exit(1);
        }
        if (matchedItem == null)
        {
            // If no existing item was found, then a simple (new) Item is returned.
            matchedItem = new Item(itemId);
        }
        return matchedItem;
    }


    // Tries to look up the specifed item in the database.
    public Item clientLookupItem(String itemName)
    throws ClientNoSuchItemException
    {
        String statement;
        Item matchedItem;
        ResultSet rs;
        PreparedStatement ps;

        int id;
        String name;

        statement = "SELECT * FROM " + itemTableName +
                    " WHERE " + itemTableNameField + " = ?";

        matchedItem = null;
        try
        {
            // Establish connection
            getConnection();

            ps = conn.prepareStatement(statement);
            ps.setString(1, itemName);

            rs = ps.executeQuery();
            boolean itemExists = rs.next();
            if (itemExists)
            {
                id = rs.getInt(itemTableIdField);
                name = rs.getString(itemTableNameField);
                matchedItem = new Item(id, name);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            System.err.println("Exception while accessing database: " + ex.toString());
            System.exit(1);
        }
        if (matchedItem == null)
        {
            throw new ClientNoSuchItemException();
        }
        return matchedItem;
    }


    // Try to look up the specifed type in the database. Searches by name
    // by default but will search by id if the provided type name is null.
    public Type clientLookupType(String typeName, int id)
    {
        Type matchedType;
        ResultSet rs;
        PreparedStatement ps;
        String statement;

        statement = "SELECT * FROM " + typeTableName + " WHERE ";

        // Check if the typeName parameter is specifed, if not search by id.
        if(typeName == null)
            statement += typeTableIdField;
        else
            statement += typeTableNameField;

        statement += " = ?";


        matchedType = null;

        // Try the query
        try
        {
            // Establish connection
            getConnection();

            // Create  query
            ps = conn.prepareStatement(statement);
            if(typeName == null)
              ps.setInt(1,id);
            else
              ps.setString(1, typeName);

            // Execute the query and obtain the results
            rs = ps.executeQuery();

            // Process results from database
            if (rs.next())
            {
                int foundId = rs.getInt(typeTableIdField);
                String foundName = rs.getString(typeTableNameField);
                matchedType = new Type(foundId, foundName);
            }
            ps.close();
        }
        catch (Exception ex)
        {
            System.err.println("Exception while accessing database: " + ex.toString());
            System.exit(1);
        }
        return matchedType;
    }

    /**
     * Returns null for a null name instead of delegating, since the two-argument form would then
     * search for type id 0.
     */
    public Type clientLookupType(String typeName)
    {
        if(typeName == null)
            return null;

        return clientLookupType(typeName, 0);
    }


    public Type clientLookupType(int id)
    {
        return clientLookupType(null, id);
    }


    // Try to lookup all users. If none is found, then an empty Vector is returned
    public Vector retrieveUserVector()
    {
        // An empty user table yields an empty Vector, not null.
        ResultSet rs;
        int id;
        String name;
        User user;
        PreparedStatement ps;
        Vector userVector = new Vector();
        String statement;

        statement = "SELECT " + userTableIdField + ", " + userTableNameField +
                    " FROM " + userTableName;

        try
        {
            // Establish connection
            getConnection();

            ps = conn.prepareStatement(statement);
            rs = ps.executeQuery();
            while (rs.next())
            {
                id = rs.getInt(1);
                name = rs.getString(2);
                user = new User(id, name);
                userVector.add(user);
            }
            ps.close();
            return userVector;
        }
        catch (Exception ex)
        {
            System.err.println("Exception while accessing database: " + ex.toString());
            System.exit(1);
        }
        return userVector;
    }


    // Try to lookup the user in the database by name. If no such user is
    // found, null is returned.
    public User clientLookupUser(String userName)
    {
        if(userName == null)
            return null;

        return clientLookupUser(userName,0);
    }


    // Try to lookup the user in the database by id. If no such user is
    // found, null is returned.
    public User clientLookupUser(int userId)
    {
        return clientLookupUser(null,userId);
    }


    /**
     * A non-null userName takes precedence, and userId is then ignored. Returns null when no row
     * matches.
     */
    public User clientLookupUser(String userName, int userId)
    {
        String statement;
        ResultSet rs = null;
        PreparedStatement ps;

        statement = "SELECT * ";

        statement += " FROM " + userTableName + " WHERE ";
        if (userName != null)
        {
            statement += userTableNameField + " = ?";
        }
        else
        {
            statement += userTableIdField + " = ?";
        }

        try
        {
            // Establish connection
            getConnection();

            ps = conn.prepareStatement(statement);
            if (userName != null)
            {
                ps.setString(1, userName);
            }
            else
            {
                ps.setInt(1, userId);
            }
            rs = ps.executeQuery();
        }
        catch (Exception e)
        {
            System.out.println("Fatal DB error " + e);
            e.printStackTrace();
            System.exit(1);
        }
        try
        {
            if (rs != null && rs.next())
            {
                return new User(rs.getInt("UserID"), rs.getString("UserName"));
            }
        }
        catch (SQLException e)
        {
            System.out.println("Fatal DB error " + e);
            e.printStackTrace();
            System.exit(1);
        }
        finally
        {
            // the statement, and with it its result set, is closed once read
            closeStatement(rs);
        }
        // The user wasn't found
        return null;
    }


    // Adds a new user to the user table
    public int clientAddNewUser(User user)
    {
        // Inserts with a NULL id so the database assigns it, then reads the id back by name. With
        // duplicate user names, the id of the first matching row is returned, which need not be
        // the new one. Returns -1 when no row is read back.
        ResultSet rs = null;
        String command;
        PreparedStatement ps;

        // VALUES (NULL, ?) needs the user table to have exactly two columns, with the id first.
        command = "INSERT INTO " + userTableName + " " +
                  "VALUES " + "(NULL , ?)";

        try
        {
            // Establish connection
            getConnection();

            // Execute the query
            ps = conn.prepareStatement(command);
            ps.setString(1, user.getUserName());
            ps.executeUpdate();
            ps.close();
        }
        catch (SQLException e)
        {
            // get connection and try again
            try
            {
                // Establish connection
                getConnection();

                // getConnection returns early here because conn is already set, so the retry uses
                // the same Connection.
                ps = conn.prepareStatement(command);
                ps.setString(1, user.getUserName());
                ps.executeUpdate();
                ps.close();
            }
            catch (Exception ex)
            {
                System.err.println("Fatal DB error: " + ex);
                System.exit(1);
            }
        }
        // The statement was executed, get the id of the newly added user
        command = "SELECT " + userTableIdField + " FROM " + userTableName +
                  " WHERE " + userTableNameField + " = ?";

        try
        {
            // Establish connection
            getConnection();

            // Create and execute the statement
            ps = conn.prepareStatement(command);
            ps.setString(1, user.getUserName());
            rs = ps.executeQuery();
        }
        catch (SQLException e)
        {
            // get connection and try again
            try
            {
                // Establish connection
                getConnection();

                ps = conn.prepareStatement(command);
                ps.setString(1, user.getUserName());
                rs = ps.executeQuery();
            }
            catch (Exception ex)
            {
                // This failure does not exit. rs stays null and the method returns -1.
                System.err.println("Fatal DB error: " + ex);
            }
        }
        try
        {
            if (rs != null && rs.next())
            {
                return rs.getInt(userTableIdField);
            }
        }
        catch (SQLException e)
        {
            System.err.println("Fatal db exception: " + e);
            System.exit(1);
        }
        finally
        {
            closeStatement(rs);
        }
        return -1;
    }


    // Closes the statement of a result set that may not have been obtained.
    private void closeStatement(ResultSet rs)
    {
        try
        {
            if (rs != null)
                rs.getStatement().close();
        }
        catch (SQLException e)
        {
            System.err.println("Exception while accessing database: " + e);
        }
    }


    public Vector clientRetrieveAllItems()
    {
        ResultSet rs;
        PreparedStatement ps;
        Vector items = new Vector();
        String statement;

        // Name is selected first, so getInt(2) is the id and getString(1) is the name.
        statement = "SELECT " + itemTableNameField + ", " + itemTableIdField +
                    " FROM " + itemTableName;


        try
        {
            // Establish connection
            getConnection();

            ps = conn.prepareStatement(statement);
            rs = ps.executeQuery();
            while (rs.next())
            {
                items.add(new Item(rs.getInt(2), rs.getString(1)));
            }
            ps.close();
            return items;
        }
        catch (Exception ex)
        {
            System.err.println("Exception while accessing database: " + ex);
            System.exit(1);
        }
        return items;
    }

}
