/*
 * Formats log messages and sends each one to registered listeners, to standard output and, when
 * echoToRecordStore_ is set, to a record store. The public level methods check their enable flag
 * and then build the text in appendMessage, which disableAll_ silences entirely. init opens the
 * record store on demand, and it is closed again after every record is added, so rs_ is usually
 * null between calls. The reading methods call init themselves. When space runs short, records are
 * deleted in the order of getLogRecordIDEnumeration.
 */
package com.bravotix.util;

import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Log {

    /**
     * Receives each fully formatted message, header lines included, before it is printed or
     * stored.
     */
    public interface LogMessageListener {

        public void logMessage(String message);
    }
    public static boolean disableAll_ = false;
    public static boolean enableInfo_ = true;
    public static boolean enableWarn_ = true;
    public static boolean enableError_ = true;
    public static boolean enableFatal_ = true;
    public static boolean enableDebug_ = true;
    public static boolean echoToRecordStore_ = false;
    public static boolean echoToSTDOUT = true;
    public static boolean enablePrintStackTrace_ = true;
    private static final String RS_NAME = "BravoTix.Log";
    private static RecordStore rs_ = null;
    private static Vector messageListeners_ = new Vector();
    /**
     * Counts the close attempts made by one call to close; it is reset to zero at the start of
     * each call.
     */
    private static int closeCounter_ = 0;


    private Log() {
    }

    public static void addMessageListener(LogMessageListener listener) {
        messageListeners_.addElement(listener);
    }

    public static void removeMessageListener(LogMessageListener listener) {
        messageListeners_.removeElement(listener);
    }

    /**
     * The store is opened and then closed first, so it is not held open when deleted, which the
     * record store API refuses; it is deleted only if it is listed.
     */
    public static void deleteExistingLog() throws Exception {
        Log.init();
        Log.close();
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames == null) {
            return;
        }

        for (int index = 0; index < storeNames.length; index++) {
            if (RS_NAME.equals(storeNames[index])) {
                RecordStore.deleteRecordStore(RS_NAME);
                return;
            }
        }
    }

    private static void init() throws Exception {
        if (rs_ == null && echoToRecordStore_) {
            rs_ = RecordStore.openRecordStore(RS_NAME, true);
        }
    }

    public static void close() {
        if (rs_ != null) {
            try {
                Log.close(true);
                // rs_ is cleared only when closing did not throw; otherwise the trace is printed
                // and the reference is kept.
                rs_ = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void close(boolean resetCounter) throws Exception {
        if (resetCounter) {
            closeCounter_ = 0;
        }
        closeCounter_++;
        System.out.println("Close Count: " + closeCounter_);

        try {
            rs_.closeRecordStore();
        } catch (RecordStoreException e) {
            // A close that fails with this message is retried by recursion, each attempt adding
            // one to closeCounter_, until one succeeds or a different RecordStoreException is
            // thrown. Any other exception is printed and ends the attempts.
            if (e.getMessage().indexOf("record store is still open") >= 0) {
                Log.close(false);
            } else {
                throw e;
            }
        } catch (Exception e2) {
            System.out.println("Unexpected Exception Closing Log");
        }
    }

    public static RecordEnumeration getLogRecordIDEnumeration() throws Exception {
        Log.init();
        // Null when echoToRecordStore_ is off and the store is not already open.
        if (rs_ == null) {
            return null;
        }

        // Order records by their leading timestamp
        return rs_.enumerateRecords(null, new RecordComparator() {

            // Compares the first 16 characters, which hold "--\n" and the HH:MM:SS:mmmm time, so
            // records sort by time of day only; records shorter than 16 bytes would throw.
            public int compare(byte[] obj1, byte[] obj2) {
                String str1 = new String(obj1, 0, 16);
                String str2 = new String(obj2, 0, 16);
                return str1.compareTo(str2);
            }
        }, false);

    }

    public static String getLogRecordById(int id) throws Exception {
        Log.init();
        // Needs rs_ to be open after init, which only happens with echoToRecordStore_ set. The
        // bytes are decoded with the platform default encoding.
        return new String(rs_.getRecord(id));
    }

    private static void appendMessage(Object originator, String type, String message, Throwable t) {
        if (disableAll_) {
            return;
        }

        // Create the initial log message, with a timestamp and the originating class
        Calendar calendar = Calendar.getInstance();
        String text = "--\n";
        
        
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int m = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        int ms = calendar.get(Calendar.MILLISECOND);
        
        text += (h<10?"0":"") + h + ":";
        text += (m<10?"0":"") + m + ":";
        text += (s<10?"0":"") + s + ":";
        // Milliseconds are always padded to four digits, since every value is below 1000: 7 gives
        // "0007" and 123 gives "0123".
        text += (ms<1000?"0":"") + (ms<100?"0":"") + (ms<10?"0":"") + ms;

        text += "(" + type + ")";
        
        if (originator != null) {
            text += Convert.toShortName(originator.getClass());
        }
        text += "\n";

        text += "[free:";
        // Free memory in kilobytes, rounded down: 2,097,152 free bytes gives "[free:2048kb]". No
        // newline follows, so the message continues on this line.
        text += (Runtime.getRuntime().freeMemory() / 1024);
        text += "kb]";


        // Append the given message
        if (t == null || message != t.getMessage()) {
            text += message + "\n";
        }

        // Append the class and message of any Throwable
        if (t != null) {
            text += Convert.toShortName(t.getClass()) + "\n";
            text += (t.getMessage() + "\n");

            // TrackerException details are added only when stack traces and standard output are
            // both enabled. They then also reach the listeners and the record store, since all of
            // them share this text.
            if (enablePrintStackTrace_ && echoToSTDOUT) {

                if (t instanceof TrackerException) {
                    TrackerException te = (TrackerException) t;
                    text += te.originator_;
                    if (te.method_ != null) {
                        text += "." + te.method_;
                    }
                    if (te.id_ != null) {
                        text += " id:" + te.id_;
                    }
                    text += "\n";
                }

                t.printStackTrace();
            }
        }

        // Notify message listeners
        for (int index = 0; index < messageListeners_.size(); index++) {
            LogMessageListener listener = (LogMessageListener) messageListeners_.elementAt(index);
            listener.logMessage(text);
        }

        // Output the message for those who care
        if (echoToSTDOUT) {
            System.out.print(text);
        }

        // Record the message, dropping the oldest records when the store is full
        if (echoToRecordStore_) {
            try {
                Log.init();
                
                // The bytes are counted, which for non-ASCII text are more than the characters,
                // and compared with the space still free.
                byte[] bytes = text.getBytes();
                // Space is made when the record would fill or exceed what remains, not only when
                // it would overflow.
                if (bytes.length >= rs_.getSizeAvailable()) {
                    trimLogToFit(bytes.length);
                }
                
                rs_.addRecord(bytes, 0, bytes.length);
                Log.close();
            } catch (Exception e) {
                // Any failure, including running out of records to delete while trimming, reaches
                // the caller as an unchecked exception.
                throw new RuntimeException("Unable to log to the log record store.\n" + e.getMessage());
            }
        }
    }

    private static void trimLogToFit(int numBytes) throws Exception {
        RecordEnumeration re = getLogRecordIDEnumeration();
        // Records are deleted in enumeration order until the new record fits. The enumeration is
        // not kept updated.
        while (numBytes >= rs_.getSizeAvailable()) {
            rs_.deleteRecord(re.nextRecordId());
        }
        re.destroy();
    }

    public static final void info(Object originator, String message) {
        if (enableInfo_) {
            appendMessage(originator, "I", message, null);
        }
    }

    public static final void warn(Object originator, String message) {
        if (enableWarn_) {
            appendMessage(originator, "W", message, null);
        }
    }

    public static final void error(Object originator, String message) {
        error(originator, message, null);
    }

    public static final void error(Object originator, String message, Throwable t) {
        if (enableError_) {
            appendMessage(originator, "E", message, t);
        }
    }

    public static final void fatal(Object originator, String message, Throwable t) {
        if (enableFatal_) {
            appendMessage(originator, "F", message, t);
        }
    }

    public static final void fatal(Object originator, String message) {
        if (enableFatal_) {
            appendMessage(originator, "F", message, null);
        }
    }

    public static final void debug(Object originator, String message) {
        if (enableDebug_) {
            appendMessage(originator, "D", message, null);
        }
    }
}
