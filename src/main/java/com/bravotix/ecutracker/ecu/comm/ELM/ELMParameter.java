package com.bravotix.ecutracker.ecu.comm.ELM;

import com.bravotix.ecutracker.ecu.param.ECUParameter;
import com.bravotix.util.Convert;

/**
 * A value the ELM327 fetches with one OBD-II request: a mode and a PID (-1 for none). The reply's
 * hex bytes after its header (mode + 0x40, then the PID) are kept, all of them or the first
 * <code>chars</code> hex characters; subclasses read their value from those.
 */
public abstract class ELMParameter extends ECUParameter {
    private int mode_;
    private int pid_;
    private int chars_;
    private String response_ = "";

    public ELMParameter(String name, int mode, int pid, int chars) {
        super(name);
        mode_ = mode;
        pid_ = pid;
        chars_ = chars;
    }

    /**
     * The request as the ELM takes it, such as "010C", or "03" without a PID.
     */
    public String getFullCommand() {
        return Convert.unsigned2hex(mode_, 2) + (pid_ < 0 ? "" : Convert.unsigned2hex(pid_, 2));
    }

    /**
     * Takes the hex bytes of a reply (words that are not hex, such as SEARCHING..., are dropped),
     * keeps what follows the first header and tells the listeners. A reply without the header
     * changes nothing.
     */
    public void extractResponseBytes(byte[] buffer, int offset, int length) {
        StringBuffer hex = new StringBuffer();
        StringBuffer word = new StringBuffer();
        // The loop runs one step past the end and reads a space there, so the last word is flushed
        // without a separate check.
        for (int i = offset; i <= offset + length; i++) {
            char c = i < offset + length ? (char) buffer[i] : ' ';
            // Spaces, line ends and the '>' prompt end a word. Only words made wholly of hex
            // digits are kept, so text such as SEARCHING... drops out.
            if (c == ' ' || c == '\r' || c == '\n' || c == '>') {
                if (isHex(word.toString())) {
                    // Kept in one letter case so the header search and the later parsing see a
                    // single form.
                    hex.append(word.toString().toUpperCase());
                }
                word = new StringBuffer();
            } else {
                word.append(c);
            }
        }
        String header = Convert.unsigned2hex(mode_ + 0x40, 2)
                + (pid_ < 0 ? "" : Convert.unsigned2hex(pid_, 2));
        String all = hex.toString();
        // The kept words are joined without spaces, and the first match of the header wins. For
        // example, mode 0x01 with PID 0x05 looks for "4105".
        int at = all.indexOf(header);
        if (at < 0) {
            return;
        }
        String data = all.substring(at + header.length());
        // A negative chars keeps all the data. A reply shorter than chars is kept as it is.
        if (chars_ >= 0 && data.length() > chars_) {
            data = data.substring(0, chars_);
        }
        // Only a reply with the header replaces the stored data and notifies listeners.
        response_ = data;
        fireValueChanged();
    }

    private static boolean isHex(String word) {
        if (word.length() == 0) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            if (!Convert.isHex(word.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The hex characters from start as a number; 0 while the reply is shorter.
     */
    public int fromHexCharsToInt(int start, int count) {
        // This also covers the empty data held before any reply has come.
        if (start + count > response_.length()) {
            return 0;
        }
        return Integer.parseInt(response_.substring(start, start + count), 16);
    }

    /** Data byte i of the reply, 0 to 255 */
    public int getInt(int i) {
        return fromHexCharsToInt(i * 2, 2);
    }

    public double getDouble(int i) {
        return getInt(i);
    }
}
