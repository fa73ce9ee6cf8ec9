/*
 * Converts a pipe-separated item list into item-to-type pairs. Each input line begins with an item
 * id. Its one-character fields are treated as 0/1 flags numbered 0, 1, 2 and so on in order, and
 * every flag equal to 1 writes one tab-separated "item type" line to the output file in the same
 * directory. main takes that directory as its first argument and converts u.item into
 * itemtype.txt.
 */
package org.valletia.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

/* 
* Convert the MovieLens item data to required format
*/
public class ConvertMLItemData{
    
	private String expDir;
	
    public ConvertMLItemData(String dir) {
    	
    	expDir = dir;
    }
    
    private void retrievTypeData(String infile, String outfile){
    	    	
		File outputFile = new File(expDir+"/"+outfile);
		FileReader fin = null;
		FileWriter fout = null;
		try {
			fin = new FileReader(expDir+"/"+infile);
		} catch (FileNotFoundException ex) {
			System.out.println("ERROR:input file not found");
		}
		try {
			fout = new FileWriter(outputFile);
			} catch (IOException ex) {
			System.out.println("ERROR:out file not found");
		}
		
		StringTokenizer token = null;
		try {
			
			BufferedReader in = new BufferedReader(fin);
			BufferedWriter out  = new BufferedWriter(fout);						

			String line;
			
			while((line=in.readLine())!=null){
				// a blank line, such as a trailing one, holds no item
				if (line.length() == 0)
					continue;
				token = new StringTokenizer(line,"|");
				// The first field must be an integer item id, or NumberFormatException ends the
				// program.
				int item = new Integer(token.nextToken());
				int type = -1;
				
				while (token.hasMoreTokens()){
					String c = token.nextToken();
					// Only fields of at most one character count as flags, so longer fields are
					// skipped without advancing type. StringTokenizer merges adjacent delimiters,
					// so empty fields are skipped as well. For "7|Title|0|1|0", type reaches 1 at
					// the "1" and "7\t1" is written.
					if (c!= null && c.length() <= 1){
						type = type+1;
						// A one-character field that is not a digit throws an unchecked
						// NumberFormatException, which the IOException handler does not catch.
						int i = new Integer(c);
						if (i == 1){
							out.write(item+"\t"+type);
							out.newLine();
						}
					}
				}
	        }	        
		System.out.println();
		
		in.close();
        out.close();

		} catch (IOException ex) {
			System.out.println("ERROR:"+ex);
		}
    }

    
    public static void main(String[] args) throws IOException {
    	String dir = args[0];
    	ConvertMLItemData converter = new ConvertMLItemData(dir);
    	converter.retrievTypeData("u.item", "itemtype.txt");
    }
}
