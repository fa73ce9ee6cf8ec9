/*
 * A background thread that calls refreshCache on the given DataManager in an endless loop, with no
 * exit or pause of its own, so its pace depends on refreshCache.
 */
package org.valletia.server;

public class CacheUpdate
  extends Thread
{
  private DataManager dataMgr;
  
  public void run()
  {
    SystemUtils.printDebug("Starting CacheUpdate thread...");
    for (;;)
    {
      SystemUtils.printDebug("CacheUpdate: Entering Loop...");
      dataMgr.refreshCache();
    }
  }
  
  public static void setIdle(long millis)
  {
    try
    {
      // An interrupt ends the sleep early with a warning, and the thread's interrupt flag is left
      // cleared.
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      System.out.println("WARNING: CacheUpdate: Could't invoke sleep function");
      
      e.printStackTrace(System.out);
    }
  }
  
  public CacheUpdate(DataManager dataManager)
  {
    dataMgr = dataManager;
  }
}
