package com.bravotix.util;

/**
 * Splits comma-separated strings without using a tokenizer class.
 */
public class StringTok {

    /**
     * Returns the given string as a tokenized array, separating on the commas
     * Note: there is no way to escape a comma within a string, so
     *          converting to and from a tokenized array is not reversible
     * @param str the comma separated string
     * @return the tokens between the commas
     */
    public static synchronized String[] tokenize(String str) {

        // The added trailing comma ends the last token, so n commas give n+1 tokens; "a,,b" gives
        // "a", "", "b" and "" gives one empty token.
        str += ',';

        int charCount = 0;
        for (int index = 0; index < str.length(); index++) {
            if (str.charAt(index) == ',') {
                charCount++;
            }
        }

        // One slot per comma, counted after the trailing comma is appended.
        String[] ret = new String[charCount];
        int arrayIndex = 0;

        int start = 0;
        int end = 0;
        for (int index = 0; index < str.length(); index++) {
            if(str.charAt(index) == ','){
                ret[arrayIndex] = str.substring(start,index);
                arrayIndex++;
                start = index+1;
            }           
        }


        return ret;
    }
}
