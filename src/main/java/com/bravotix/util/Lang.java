/*
 * Translates labels into strings read from a language resource, loaded with
 * Lang.class.getResourceAsStream from the resource path, the language prefix and ".language".
 * setResourcePath must run before the first get. That first get loads the whole resource into the
 * shared table. Each later get looks its label up there and returns the label unchanged when it
 * has no entry, so setLang only changes the language before that first get.
 */
package com.bravotix.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class Lang {

    private static String PATH = null;
    private static final String RESOURCE_SUFFIX = ".language";

    private static String prefix_ = "en";

    private static Hashtable strings = null;

    private Lang() {
    }

    /**
     * For "/res" or "/res/", PATH becomes "/res/lang/", so the default resource is
     * "/res/lang/en.language".
     */
    public static void setResourcePath(String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        PATH = path + "lang/";
    }

    public static void setLang(String prefix) {
        prefix_ = prefix;
    }

    public static String get(String label) {
        if (strings == null) {
            loadLanguageResource();
        }
        
        if (strings.containsKey(label)) {
            return (String) strings.get(label);
        } else {
            return label;
        }
    }

    private static void loadLanguageResource() {

        String resource = PATH + prefix_ + RESOURCE_SUFFIX;
        InputStream in = null;
        InputStreamReader reader = null;
        try {
            // When no path was set, the table stays null, so a later get tries loading again.
            if (PATH == null) {
                throw new Exception("Language Resource Prefix Not Set");
            }

            strings = new Hashtable();

            in = Lang.class.getResourceAsStream(resource);
            reader = new InputStreamReader(in);
            StringBuffer buffer = new StringBuffer();


            int b = -1;
            // After the stream ends, reading goes on only while the buffer holds non-blank text,
            // so a final line with no newline is still processed once.
            while ((b = reader.read()) != -1 || buffer.toString().trim().length() > 0) {
                // The end of the stream ends a last line that has no newline of its own.
                if (b == -1) {
                    b = '\n';
                }

                // A line is processed when its newline arrives.
                if (b == '\n') {
                    String str = buffer.toString().trim();
                    buffer = new StringBuffer();

                    if (str.startsWith("#") || str.length() == 0) {
                        continue;
                    }

                    // The line is split at its first '=' and only the whole line is trimmed: "a =
                    // b=c" gives key "a " and value " b=c". A line with no '=' throws and fails
                    // the load.
                    String prop = str.substring(0, str.indexOf("="));
                    String val = str.substring(str.indexOf("=") + 1, str.length());
                    strings.put(prop, val);
                    buffer = new StringBuffer();
                }

                // The newline that ended a line becomes the first character of the next buffer,
                // and the trim above removes it.
                buffer.append((char) b);
            }

        } catch (Exception e) {
            String errMsg = "Unable to load language resource " + resource;
            Log.fatal(new Lang(), errMsg, e);
            throw new RuntimeException(errMsg);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
