/*
 * A readers-writer lock with writer priority. Readers share the lock while no writer holds or
 * waits for it, and writers take it alone, one at a time, in ticket order. All state is guarded by
 * this object's monitor, and waiters are woken with notifyAll. After delete, every pending and
 * later request returns false. Each true result from a get call must be matched by exactly one
 * release, and a false result must not be released.
 */
package org.valletia.server;

public class CFSynchronize
{
  private boolean deleted = false;
  
  private int readers = 0;
  
  private boolean writers = false;
  
  private int writersWaiting = 0;
  private int nextWriter = 0;
  private int nowServing = 0;
  // Tickets given up by interrupted writers, skipped when their turn comes
  private java.util.HashSet abandoned = new java.util.HashSet();
  
  public synchronized boolean getReadersLock(boolean block)
  {
    if (deleted)
    {
      return false;
    }
    // Without blocking, give up at once while a writer holds or waits for the lock
    if ((!block) && ((writers) || (writersWaiting > 0)))
    {
      return false;
    }
    while ((!deleted) && ((writers) || (writersWaiting > 0))) {
      try
      {
        wait();
      }
      catch (Exception e)
      {
        System.out.println(e);
        e.printStackTrace();
        
        return false;
      }
    }
    if (deleted)
    {
      return false;
    }
    readers += 1;
    
    return true;
  }
  
  public synchronized boolean getWritersLock()
  {
    if (deleted)
    {
      return false;
    }
    writersWaiting += 1;
    // Tickets and nowServing only increase and are compared only for equality, so the order still
    // holds when both wrap past Integer.MAX_VALUE.
    int ticket = nextWriter++;
    while ((!deleted) && ((writers) || (readers > 0) || (ticket != nowServing))) {
      try
      {
        wait();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        // Give up the place in line, so the writers and readers behind it go on
        writersWaiting -= 1;
        abandoned.add(new Integer(ticket));
        skipAbandoned();
        notifyAll();
        
        return false;
      }
    }
    writersWaiting -= 1;
    if (deleted)
    {
      return false;
    }
    writers = true;
    
    return true;
  }
  
  public synchronized void releaseWritersLock()
  {
    writers = false;
    nowServing += 1;
    skipAbandoned();
    if (deleted)
    {
      return;
    }
    notifyAll();
  }
  
  public synchronized void releaseReadersLock()
  {
    readers -= 1;
    
    if (deleted)
    {
      return;
    }
    notifyAll();
  }
  
  private void skipAbandoned()
  {
    // Example: tickets 3, 4 and 5 are waiting with nowServing at 3, and writer 4 is interrupted,
    // so 4 goes into abandoned. When 3 releases, nowServing becomes 4, which is removed here and
    // advanced to 5.
    while (abandoned.remove(new Integer(nowServing))) {
      nowServing += 1;
    }
  }
  
  public synchronized void delete()
  {
    deleted = true;
    
    notifyAll();
  }
}
