/*
 * Reads text from standard input and prints prompts, with numeric readers that ask again until the
 * text parses. A static flag shared by all methods records when input has ended, so the numeric
 * readers can end the process instead of looping forever with no further text to read.
 */
package org.valletia.clients.console;

import java.io.IOException;

public class Console {

	// Set once the input has ended: no answer can come after that
	private static boolean endOfInput = false;

	public static void printPrompt(String m) {
		System.out.print(m + " ");
        System.out.flush();
	}

	/**
	 * Collects characters until a newline or the end of input, dropping carriage returns so LF and
	 * CRLF line endings give the same text.
	 */
	public static String readLine() {
        boolean end_of_line = false;
        String temp = "";
        int ch;

        while (!end_of_line) {
            try {
                ch = System.in.read();
                // A negative read or an IOException ends the line and sets the shared flag; the
                // text read so far is still returned, so a final "12" with no newline yields "12".
                if (ch < 0)
                    end_of_line = endOfInput = true;
                else if ((char)ch == '\n')
                    end_of_line = true;
                else if ((char)ch != '\r')
                    temp += (char)ch;
            }
            catch(IOException e) { end_of_line = endOfInput = true; }
	}

        return temp;
    }



	public static String readLine(String message) {
		printPrompt(message);
		return readLine();
	}


        public static int readInt(String message) {
            do {
                printPrompt(message);

                try {
                    // trim lets surrounding spaces pass. A non-integer prints a message and
                    // prompts again, or ends the program once the input has ended.
                    return Integer.parseInt(readLine().trim());

                }
                catch (NumberFormatException e) {
                    System.out.println("Not an integer. Please try again!");
                    if (endOfInput)
                        System.exit(1);
                }
            } while (true);
        }



        public static float readFloat(String message) {
            do {
                printPrompt(message);

                try {
                    return Float.parseFloat(readLine().trim());
 
                }
                catch (NumberFormatException e) {
                    System.out.println("Not a floating point number. Please try again!");
                    // Without this check an ended input would give empty lines forever and the
                    // loop would never stop.
                    if (endOfInput)
                        System.exit(1);
                }
            } while (true);
        }
}
