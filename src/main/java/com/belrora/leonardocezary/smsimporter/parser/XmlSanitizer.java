/*
 * Writes a repaired copy of a backup file into a file obtained from BackupStorage. The input is
 * read in 8192-byte blocks, and each block is cut at every '&'. A piece holding a known reference
 * is written as is. A form feed reference becomes a newline reference, null and vertical tab
 * references are dropped, and any other piece loses its leading '&'. A short tail after the last
 * '&' is carried into the next read so that a reference split across two blocks is judged whole.
 * getOutputFile returns the copy once replaceInvalidChars has run.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import com.belrora.leonardocezary.smsimporter.activity.backup.BackupStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class XmlSanitizer {
    /**
     * Null until replaceInvalidChars has created the output.
     */
    private File outputFile;
    private BackupStorage fileProvider;

    public XmlSanitizer(BackupStorage fileProvider) {
        this.fileProvider = fileProvider;
    }

    // Knuth-Morris-Pratt search; returns the first position of pattern in data or -1
    private int indexOf(byte[] data, byte[] pattern) {
        int[] failure = buildFailureTable(pattern);

        int j = 0;
        for (int i = 0; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    /**
     * Returns, in ascending order, every position below toIndex where separator occurs.
     */
    private List<Integer> indicesOf(byte[] data, int toIndex, byte separator) {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < toIndex; i++) {
            if (data[i] == separator)
                indexes.add(i);
        }

        return indexes;
    }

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

    public File getOutputFile() {
        return outputFile;
    }

    public void replaceInvalidChars(File input) throws IOException {
        System.out.println("III start replacing invalid chars");
        // The backup writes characters as references. These stand as they are: &amp; &#xA; &lt;
        // &gt; &quot; &apos; &#xD;. A form feed &#xC; becomes a new line &#xA;; a null &#x00; and
        // a vertical tab &#x0B; are dropped.
        byte[] invalidEmptySpaceSet = "&#x00;".getBytes();
        byte[] invalidPageSet = "&#xC;".getBytes();
        byte[] invalidSpaceSet = "&#x0B;".getBytes();
        byte[] validSet1 = "&amp;".getBytes();
        // also written in place of an invalid page set
        byte[] validSet2 = "&#xA;".getBytes();
        byte[] validSet3 = "&lt;".getBytes();
        byte[] validSet4 = "&gt;".getBytes();
        byte[] validSet5 = "&quot;".getBytes();
        byte[] validSet6 = "&apos;".getBytes();
        byte[] validSet7 = "&#xD;".getBytes();

        InputStream in = new FileInputStream(input);
        // The file must be created first; the path to write to is then read back from the
        // provider.
        fileProvider.createValidatedFile(input.getName());
        outputFile = fileProvider.getValidatedFile();
        FileOutputStream fos = new FileOutputStream(outputFile);
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        // leftovers holds the tail carried from the previous read, and leftOverLength says how
        // many bytes of it sit at the front of buffer.
        byte[] leftovers = null;
        int leftOverLength = 0;
        int index = 0;

        readLoop:
        while (true) {
            try {
                // New bytes go after the carried ones. After a carry the buffer was enlarged by
                // the carried length, so a full read of bufferSize still fits.
                int read = in.read(buffer, leftOverLength, bufferSize);
                if (read == -1) {
                    break;
                }

                index++;
                System.out.println("III Index: " + index);

                // read now counts carried plus new bytes. For example, 4 carried and 8192 new
                // gives 8196.
                read += leftOverLength;

                // positions of every &
                List<Integer> ampIndexes = indicesOf(buffer, read, (byte) '&');
                leftovers = null;

                int writeCount = 0;
                // Bytes before the first '&' contain no reference and are copied straight through.
                int end = ampIndexes.isEmpty() ? read : ampIndexes.get(0);
                if (end > 0) {
                    fos.write(buffer, 0, end);
                    writeCount = end;
                }

                int ampLength = ampIndexes.size();
                System.out.println("III & indexes length " + ampLength);
                System.out.println("III intram in for ");
                int i = 0;
                while (i < ampLength) {
                    int start = ampIndexes.get(i);
                    if (start > end) {
                        fos.write(Arrays.copyOfRange(buffer, writeCount, start));
                    }
                    i++;
                    if (i == ampLength) {
                        // Example: read = 8196 with the last '&' at 8190 gives a tail of 6, long
                        // enough for "&#x00;". The tail is moved to the front and the next read
                        // continues it. continue skips the reset of leftOverLength below.
                        int tailLength = read - start;
                        if (tailLength <= 10) {
                            // a short tail may be a cut entity, keep it for the next read
                            leftovers = Arrays.copyOfRange(buffer, start, read);
                            buffer = new byte[bufferSize + leftovers.length];
                            for (int j = 0; j < leftovers.length; j++) {
                                buffer[j] = leftovers[j];
                            }
                            leftOverLength = leftovers.length;
                            continue readLoop;
                        }
                    }

                    end = i < ampLength ? ampIndexes.get(i) : read;

                    // try parsing them and remove invalid ones
                    byte[] currData = Arrays.copyOfRange(buffer, start, end);

                    // repair the chunk unless it holds a known valid set
                    if (indexOf(currData, validSet1) == -1 && indexOf(currData, validSet2) == -1
                            && indexOf(currData, validSet3) == -1 && indexOf(currData, validSet4) == -1
                            && indexOf(currData, validSet5) == -1 && indexOf(currData, validSet6) == -1
                            && indexOf(currData, validSet7) == -1) {
                        int formFeedIndex = indexOf(currData, invalidPageSet);
                        if (formFeedIndex != -1) {
                            // "&#xC;hi" is written as "&#xA;" followed by "hi"; the 5 bytes of the
                            // form feed reference are skipped.
                            fos.write(validSet2);
                            formFeedIndex+=5;
                            byte[] aux = Arrays.copyOfRange(currData, formFeedIndex, currData.length);
                            System.out.println("III write (invalid page set)");
                            fos.write(aux);
                        } else {
                            int spaceIndex = indexOf(currData, invalidEmptySpaceSet);
                            // The assignment inside the condition looks for a vertical tab only
                            // when there is no null reference. Either one is 6 bytes long, so
                            // "&#x0B;abc" becomes "abc".
                            if (spaceIndex == -1 && (spaceIndex = indexOf(currData, invalidSpaceSet)) == -1) {
                                // With no recognised reference, only the '&' at offset 0 is
                                // dropped: "& b" becomes " b".
                                int ampIndex = indexOf(currData, new byte[]{'&'});

                                byte [] aux = Arrays.copyOfRange(currData, ampIndex + 1, currData.length);
                                System.out.println("III write (nici invalidEmptySet) ");
                                fos.write(aux);
                            } else {
                                spaceIndex += 6;
                                byte[] aux = Arrays.copyOfRange(currData, spaceIndex, currData.length);
                                System.out.println("III write (restu' fara invalidEmptySpaceSet) ");
                                fos.write(aux);
                            }
                        }
                    }

                    else {
                        System.out.println("III write (valid)");
                        fos.write(currData);
                    }

                    writeCount = end;
                }
                // The whole block was written, so nothing is carried into the next read.
                leftOverLength = 0;
            } catch (Exception ex) {
                // a copy cut short is no repair: the caller gets the error
                fos.close();
                in.close();
                throw ex;
            }
        }
        // write last leftovers
        if (leftovers != null && leftovers.length > 0) {
            System.out.println("III write dupa while " + new String(leftovers));
            fos.write(leftovers);
        }
        fos.close();
        in.close();
        System.out.println("III  validation complete");
    }
}
