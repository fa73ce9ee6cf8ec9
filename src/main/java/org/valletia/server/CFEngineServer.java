/*
 * Starts the engine server. It builds the engine from a properties file, then publishes it under
 * the name "cfengine" in an RMI registry. It first tries the registry on the host named by the
 * CFServer.rmi.nameserver setting and, if that fails, creates a new registry in this process. It
 * prints the time from construction to binding; errors thrown out of binding reach the outer
 * handler, which prints them before main returns.
 */
package org.valletia.server;

import java.rmi.AccessException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

public class CFEngineServer
{
  private static CFEngine engine;
  
  public static void main(String[] argv)
  {
    try
    {
      long t0 = System.currentTimeMillis();
      

      System.out.println("Constructing CF Engine implementation...");
      try
      {
        // The cf.path system property names the base directory and defaults to the working
        // directory; for example, cf.path=base gives base/lib/CFServer.properties.
        String cfPath = System.getProperty("cf.path", ".");
        String fileName = cfPath + "/lib/" + "CFServer.properties";
        
        engine = new CFEngineImpl(fileName);
      }
      catch (RemoteException e)
      {
        System.out.println("WARNING:Cannot instanciate CFEngineImpl object");
        System.out.println(e.toString());
      }
      boolean bound = false;
      

      System.out.println("Binding CF Engine implementation to registry...");
      try
      {
        try
        {
          // getRegistry only builds a local reference without contacting the host, so an
          // unreachable host shows up as a RemoteException from rebind.
          Registry r = LocateRegistry.getRegistry(SystemProperties.getString("CFServer.rmi.nameserver"));
          r.rebind("cfengine", engine);
          bound = true;
        }
        catch (RemoteException e)
        {
          System.out.println("No RMI registry running on \"" + SystemProperties.getString("CFServer.rmi.nameserver") + "\"" + " or the rmiregistry that you are trying to connect to " + "does not have the CF classes in its path. This is generally " + "not a problem. The server will start its own registry " + "locally.");
        }
        if (!bound)
        {
          System.out.println("Creating a new registry on \"localhost\"");
          // Registry.REGISTRY_PORT is the standard RMI registry port, 1099, and the registry
          // created here lives inside this JVM.
          Registry r = LocateRegistry.createRegistry(Registry.REGISTRY_PORT);
          r.rebind("cfengine", engine);
        }
      }
      catch (AccessException e)
      {
        // AccessException is a subclass of RemoteException, so one raised by the first attempt is
        // taken by the inner handler above; this clause sees only those from the local registry.
        System.out.println("Received an AccessException when trying to connect to registry on " + SystemProperties.getString("CFServer.rmi.nameserver") + ". Most likely you are not specifying the appropriate Java Security Policy file. ");
        

        throw e;
      }
      catch (RemoteException e)
      {
        System.out.println("If the message below indicates that a port is already in use, " + "then there is already an RMI server running that does not have " + "the CFEngine classes in its CLASSPATH. Either fix that, " + "or set your codebase appropriately.");
        System.out.println(e.toString());
        
        throw e;
      }
      long t1 = System.currentTimeMillis();
      

      System.out.println("Server Boot Time = " + (t1 - t0) + "ms");
      
      System.out.println("Waiting for requests from clients...");
    }
    catch (Exception ex)
    {
      System.out.println("exception in CFengineserver");
      ex.printStackTrace();
    }
  }
}
