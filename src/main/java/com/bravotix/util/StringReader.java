/*
 * Reads characters from a fixed string in order and returns -1 once every character has been read.
 * close does nothing, so reading still works after it.
 */
package com.bravotix.util;

import java.io.IOException;
import java.io.Reader;

public class StringReader extends Reader {

    private String str_ = null;
    private int readIndex_ = 0;

    public StringReader(String str) {
        str_ = str;
    }

    @Override
    public void close() throws IOException {
    }

    @Override
    public int read() throws IOException {
        if (readIndex_ >= str_.length()) {
            return -1;
        }

        char c = str_.charAt(readIndex_);
        readIndex_++;
        return c;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        if (readIndex_ >= str_.length()) {
            return -1;
        }
        int count = 0;
        for (int index = 0; index < len && readIndex_ < str_.length(); index++) {
            cbuf[index + off] = str_.charAt(readIndex_);
            readIndex_++;
            count++;
        }
        return count;
    }
}
