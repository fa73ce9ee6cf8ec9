/*
 * Command-line entry point that picks a per-user computation from its first argument, "entropy" or
 * "iuf", runs it, and prints the total elapsed milliseconds. Any other value only prints an error.
 */
package org.valletia.util;

import java.io.IOException;
import java.sql.SQLException;

public class CalcUserInfo {
	
	
	public CalcUserInfo() {
		
	}
	
	
	public static void main(String args[]) throws SQLException, IOException{
		// With no argument this throws ArrayIndexOutOfBoundsException before any timing starts.
		String samplingMode = args[0];
		long start = System.currentTimeMillis();
		
		if (samplingMode.equals("entropy")){
			ComputeEntropy ent = new ComputeEntropy();
       		ent.doComp();

		} else if (samplingMode.equals("iuf")){
			ComputeIUF iuf = new ComputeIUF();
			iuf.doComp();
		} else {
			System.out.println("ERROR: sampling mode unknown");
		}
		
		long stop = System.currentTimeMillis();
		System.out.println("Exiting CalcUserInfo. Total "+(stop-start)+"ms");	   
	}

}
