/*
 * Decides whether a file needs repair by looking for the bytes "&#x" in its first 3000 bytes. A
 * Knuth-Morris-Pratt search finds the match, and the result is kept in a flag that isValid reads.
 * Any error while opening or reading the file also clears the flag.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileValidator {
    /**
     * Starts true and is set back to true at the start of each validate call, so it reflects only
     * the latest file.
     */
    private boolean valid = true;

    // Knuth-Morris-Pratt search; returns the first position of pattern in data or -1
    private int indexOf(byte[] data, byte[] pattern) {
        int[] failure = buildFailureTable(pattern);

        // j counts how many pattern bytes currently match, ending at data[i].
        int j = 0;
        for (int i = 0; i < data.length; i++) {
            // On a mismatch, fall back to the longest prefix that is also a suffix of the part
            // matched so far, instead of restarting at 0.
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                // Converts the end of the match to its start: a 3-byte pattern completed at i = 5
                // gives 3.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
     * suffix. For "aab" that gives [0, 1, 0]; for "&#x" it gives all zeros, since no byte repeats.
     */
    private int[] buildFailureTable(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            failure[i] = j;
        }

        return failure;
    }

    public void validate(final File file) {
        valid = true;
        InputStream in = null;
        try {
            try {
                in = new FileInputStream(file);
                // the start of a hex character reference, which the backup uses for characters
                // that XML forbids
                byte [] pattern = new byte[]{'&', '#', 'x'};
                // The buffer starts zero-filled, and read may fill fewer than 3000 bytes. The zero
                // bytes left over can never match '&'.
                byte [] buffer = new byte[3000];
                in.read(buffer, 0, 3000);
                int invalidChar = indexOf(buffer, pattern);
                if (invalidChar != -1) {
                    valid = false;
                }
            } catch (Exception ex) {
                // a file that can't be read is not reported valid
                valid = false;
                ex.printStackTrace();
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the result of the last validate call, and true if validate has not been called yet.
     */
    public boolean isValid() {
        return valid;
    }


}
