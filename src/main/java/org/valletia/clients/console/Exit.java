/*
 * Asks a running engine to shut down. It loads client properties from the cf.path directory
 * (default "."), looks up the engine over RMI using the configured name server and object name,
 * and calls shutdown once.
 */
package org.valletia.clients.console;

import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

import org.valletia.server.CFEngine;
import org.valletia.server.SystemProperties;

public class Exit {
    private static CFEngine engine = null;

    public static void main(String [] args) {
        // RMI needs a security manager installed before it can load remote stub classes during the
        // lookup.
        System.setSecurityManager(new RMISecurityManager());
        String installdir = System.getProperty("cf.path", ".");
        //load properties...
        SystemProperties.loadProperties(installdir+ "/lib/client.properties");

        String url = "rmi://" + SystemProperties.getString("CFClient.rmi.nameserver") + "/";
        String bindName = SystemProperties.getString("CFClient.rmi.objectname");


        try {
            engine = (CFEngine) Naming.lookup(url + bindName);
            } catch (Exception e) {
                System.out.println("Error: Cannot locate server on " +
                                   SystemProperties.getString("CFClient.rmi.nameserver"));
                System.out.println("Error: "+e);
            // A failed lookup ends with status 1.
            System.exit(1);
        }

        // A RemoteException from shutdown is caught and ignored, so the program ends normally.
        try{
            engine.shutdown();
        } catch(RemoteException ex) {

        }

    }
}
