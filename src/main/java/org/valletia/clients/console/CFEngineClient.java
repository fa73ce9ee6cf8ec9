package org.valletia.clients.console;

import org.valletia.server.SystemProperties;

public class CFEngineClient {

    /**
     * Takes zero or one argument. With none, the host stays null and ClientCFManager falls back to
     * "localhost".
     */
    public static void main(String args[])
    {
        String serverHostName = null;

        //Check command line arguments
        if (args.length > 1)
        {
            System.err.println("CFEngineClient takes one paramter - the host name of the CFEngine server");
            System.exit(1);
        }

        //Determine server host name from command line argument
        if (args.length == 1)
        {
            serverHostName = args[0];
        }

        //Read properties file
        new CFEngineClient();


        //Create the ClientCFManager
        ClientCFManager cfManager = ClientCFManager.getInstance(serverHostName);


        //Start of the user session.
        ClientTextUI userSession = new ClientTextUI(cfManager);
	    userSession.menuStartSession();
    }

	/**
	 * Loads lib/client.properties under the cf.path system property, or under the working
	 * directory if that is unset. This must run before ClientCFManager is created, because
	 * connectToServer reads the RMI object name from these properties.
	 */
	public CFEngineClient()
    {
        String installdir = System.getProperty("cf.path",".");
        SystemProperties.loadProperties(installdir + "/lib/client.properties");
    }

}
