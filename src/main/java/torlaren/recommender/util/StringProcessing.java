/*
 * Loads a stop-word set from a file once when the class initializes, then turns text into a
 * word-frequency map that leaves those words out. getCentroid splits text on the STOPCHAR
 * characters, counts each remaining token, and divides every count by the total number of kept
 * tokens, so the values sum to 1.
 */
package torlaren.recommender.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class StringProcessing {

    /**
     * Relative path, resolved against the working directory rather than the classpath.
     */
    private final static transient String STOPWORDS_RESOURCE = "lib/stoplist.txt"; 
    
    private static transient Set STOPWORDS;    
    static {
    	loadStopwords();
    }

    
    /**Load stop words to use in vectorization*/
    public static Set loadStopwords(){
    	// Reloads only when the set is null or empty, so a missing or empty file makes each call
    	// try the read again.
    	if(STOPWORDS == null || STOPWORDS.size() == 0){
            STOPWORDS = new HashSet();
            // A missing file or a read error prints the stack trace and leaves STOPWORDS as an
            // empty set, so no word is filtered.
            try {
				InputStream inputStreamWords = new FileInputStream(STOPWORDS_RESOURCE);
                BufferedReader words = new BufferedReader(new InputStreamReader(inputStreamWords));
                String currentWord = null;
                try {
					while((currentWord = words.readLine()) != null){
						currentWord = currentWord.trim();
						if(currentWord.length() > 0)
	                        STOPWORDS.add(currentWord);
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
    	}
    	return STOPWORDS;
    }

    private final static transient String STOPCHAR = " ,.!?:;-_\n\r\t\f=+*%@#(){}[]'`\u00b4^~\"\\<>&|/";
   
    /**
     * Get the centroid of a word list in vector representation.
     * @return a word=>score map representation of the centroid
     */
    public static HashMap getCentroid(String text){
		HashMap centroid = new HashMap();
	    int numberOfWords = 0;
		StringTokenizer tokenizer = new StringTokenizer(text,STOPCHAR);
		while(tokenizer.hasMoreTokens()){
		    String word = tokenizer.nextToken();
		    // Matching is exact and case-sensitive: "The" is kept if only "the" is listed.
		    if(!STOPWORDS.contains(word)){
		    	Double pesoAtual = (Double)centroid.get(word);
		    	Double newPeso = null;
		    	if(pesoAtual == null){
		    		newPeso = new Double(1);
		    	}else{
		    		newPeso = new Double(pesoAtual.doubleValue() + 1);					    		
		    	}
				centroid.put(word,newPeso);
				numberOfWords++;
		    }
		}
		//ponderar pelo número de palavras
		Iterator iter = centroid.keySet().iterator();
		while(iter.hasNext()){
		    String word = (String)iter.next();
		    Double value = (Double)centroid.get(word);
		    // Tokens "a b a" with no stop words give a=2/3 and b=1/3. If every token is a stop
		    // word the map is empty and this division never runs.
		    value = new Double(value.doubleValue() / numberOfWords);
		    centroid.put(word, value);
		}
		
		return centroid;
    }
    
    /**
     * Prints the loaded stop-word set, which shows whether the file was found from the working
     * directory.
     */
    public static void main(String[] args){
    	System.out.println(STOPWORDS);
    }
}
