package org.valletia.server;

///////////////////////////////
//           Resample            //
///////////////////////////////
/**
 * Re-sampling class.  This class simply sleeps until it needs to re-sample
 * the active sample users.  After a "sleep", it asks the data manager to
 * sample the users again.
 */
public class Resample extends Thread
{
	private int            maxUsers = 0;
	private int            maxItems = 0;
	private DataManager    dataMgr;


	/**
	 * Runs forever: every 24 hours (86,400,000 ms) it re-samples the active users through the data
	 * manager. The thread never exits on its own.
	 */
	public void run()
		{
			while(true)
			{
				// Sleep for 24 hours
				try { Thread.sleep(86400000L); }
				catch(InterruptedException e) {
					System.out.println("WARNING: Resample: Could't invoke sleep function");
					e.printStackTrace(System.out);
				}
				SystemUtils.printDebug("Starting re-sampling");
				dataMgr.sampleUsers();
			}
		}

    ///////////
    // Constructor
    ///////////
	public Resample(DataManager dataMgr)
		{
			this.dataMgr = dataMgr;
		}

    ///////////
    // Sleep function
    ///////////
    public static void setIdle(long sleepTime)
	    {
	        try
	        {
                Thread.sleep(sleepTime);
	        }
	        catch(InterruptedException e)
	        {
		        System.out.println("WARNING: CacheUpdate: Could't invoke sleep function");
		        e.printStackTrace(System.out);
	        }
	    }
}
