/*
 * Imports binary MMS files, one per importFile call, pairing each with the read, type and date
 * values that a RecordsXmlParser found under its file name. The file is loaded whole, its numbers
 * are read after a byte marker, and each part is cut out between part headers. The parts, any new
 * phone number and one backup row are then written through SmsBackupDbHelper. Byte searches use a
 * Knuth-Morris-Pratt failure table, so each scan moves forward through the file once.
 * setRecordParser must be called before importFile, and ids and counts carry over between calls.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import android.content.ContentValues;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmsFileImporter {

    /**
     * Entries are only ever added, so a number keeps its id for every later file.
     */
    private Map<PhoneNumber,Integer> addressIds;
    /**
     * True when the current file added its number; cleared after the backup row is written.
     */
    private boolean newAddress;
    private RecordsXmlParser recordParser;
    private SmsBackupDbHelper importDatabase;
    /**
     * Opened for each file and closed in the finally block of importFile.
     */
    private FileInputStream input = null;
    private int partCount;
    private int addressCount;
    private int backupCount;
    private int fileCount;
    private int skippedCount;
    public MmsFileImporter(SmsBackupDbHelper importDatabase){
        this.importDatabase=importDatabase;
        this.addressIds=new HashMap<>();
        this.addressCount=0;
        this.backupCount=0;
        this.partCount=0;
        this.newAddress=false;
    }

    /**
     * Lists the start of every match; j is reset after a match so matches never overlap, e.g.
     * {1,1} in {1,1,1,1} gives [0, 2]. toBeFound must not be empty, since toBeFound[0] is read.
     */
    private List<Integer> indexesOf(byte[] sourceArray, byte[] toBeFound) {
        int[] table = failureTable(toBeFound);
        List<Integer> indexes = new ArrayList<>();

        int j = 0;
        for (int i = 0; i < sourceArray.length; i++) {
            // On a mismatch, j falls back to the longest prefix still matched, so i never moves
            // backward.
            for (; j > 0 && toBeFound[j] != sourceArray[i]; j = table[j - 1]);
            if (toBeFound[j] == sourceArray[i])
                j += 1;
            if (j == toBeFound.length) {
                indexes.add(i - toBeFound.length + 1);
                j = 0;
            }
        }
        return indexes;
    }
    /**
     * Compares in lower case, but the cases that build the type from the extension join it as
     * given, so "PNG" yields "image/PNG" while "jpg" yields "image/jpeg"; an unlisted extension
     * yields an empty string.
     */
    private String mimeTypeOf(String fileExtension) {
        String mimeType="";
        switch (fileExtension.toLowerCase()){
            case "amr": case "aac": case "flac":
                mimeType = "audio/"+fileExtension;
                break;
            case "mp3":
                mimeType = "audio/mpeg";
                break;
            case "wav":
                mimeType = "audio/x-wav";
                break;
            case "mid": case "midi": case "xmf": case "rttl": case "smf":
            case "imy": case "rtx": case "ota":case "mxmf":
                mimeType = "audio/midi";
                break;

            case "gif": case "jpeg": case "png": case "bmp":
                mimeType = "image/"+fileExtension;
                break;
            case "jpg":
                mimeType = "image/jpeg";
                break;

            case "mpeg": case "mp4": case "3gpp": case "avi":
                mimeType="video/"+fileExtension;
                break;
            case "mpg":
                mimeType="video/mpeg";
                break;
            case "m4v":
                mimeType="video/mp4";
                break;
            case "3gp":
                mimeType="video/3gpp";
                break;

            case "txt": case "vcard": case "html":
                mimeType="text/"+fileExtension;
                break;
            case "htm":
                mimeType="text/html";
                break;
            case "x-vcard": case "vcf":
                mimeType="text/vcard";
                break;

            case "pdf": case "zip":
                mimeType="application/"+fileExtension;
                break;
            case "doc":
                mimeType="application/msword";
                break;
            case "xls":
                mimeType="application/vnd.ms-excel";
                break;
            case "ppt":
                mimeType="application/mspowerpoint";
                break;
        }
        return mimeType;
    }
    /**
     * table[i] is the length of the longest proper prefix of toBeFound that also ends at i. For
     * the part header it is [0,0,1,2], so a mismatch after three matched bytes resumes with one
     * byte already matched.
     */
    private int[] failureTable(byte[] toBeFound) {
        int[] table = new int[toBeFound.length];

        int j = 0;
        for (int i = 1; i < toBeFound.length; i++) {
            for (; j > 0 && toBeFound[j] != toBeFound[i]; j = table[j - 1]);
            if (toBeFound[j] == toBeFound[i])
                j += 1;
            table[i] = j;
        }
        return table;
    }

    /**
     * Same scan as indexesOf, but it returns the first match's start, or -1 when there is none.
     */
    private int indexOf (byte[] sourceArray, byte[] toBeFound) {
        int[] table = failureTable(toBeFound);

        int j = 0;
        for (int i = 0; i < sourceArray.length; i++) {
            for (; j > 0 && toBeFound[j] != sourceArray[i]; j = table[j - 1]);
            if (toBeFound[j] == sourceArray[i])
                j += 1;
            if (j == toBeFound.length)
                return i - toBeFound.length + 1;
        }
        return -1;
    }

    public int getFileCount() {
        return fileCount;
    }
        public void setRecordParser(RecordsXmlParser recordParser) {
            this.recordParser = recordParser;
    }

    /**
     * Without a record parser nothing happens, not even counting; a file whose name has no record
     * is counted and skipped.
     */
    public void importFile(File backupFile) throws IOException {
        if(recordParser == null) return;
        fileCount++;
        ContentValues values = recordParser.getValuesByKey().get(backupFile.getName());
        if(values == null){
            skippedCount++;
            return;
        }

        try {
            input = new FileInputStream(backupFile);
            byte[] fileContent = new byte[(int) backupFile.length()];
            input.read(fileContent);

            // An address field starts with a header byte (0x89 from, 0x97 to, 0x82 cc, 0x81 bcc), a
            // length byte 0x1E or 0x1F, zero bytes and 0x80; the numbers follow the marker.
            byte[] addressMarker0 = {(byte) 0x89, 0x1E, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker1 = {(byte) 0x97, 0x1E, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker2 = {(byte) 0x82, 0x1E, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker3 = {(byte) 0x81, 0x1E, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker4 = {(byte) 0x89, 0x1F, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker5 = {(byte) 0x97, 0x1F, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker6 = {(byte) 0x82, 0x1F, 0x00, 0x00, (byte) 0x80};
            byte[] addressMarker7 = {(byte) 0x89, 0x1E, 0x00, (byte) 0x80};
            byte[] addressMarker8 = {(byte) 0x97, 0x1E, 0x00, (byte) 0x80};
            byte[] addressMarker9 = {(byte) 0x82, 0x1E, 0x00, (byte) 0x80};
            byte[] addressMarker10 = {(byte) 0x81, 0x1E, 0x00, (byte) 0x80};

            int startIndex;

            // the address starts 5 bytes after one of the first markers, 4 bytes after one of the others
            if((startIndex = indexOf(fileContent,addressMarker0))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker1))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker2))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker3))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker4))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker5))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker6))!=-1){
                // The || chain stops at the first marker in list order, not the one earliest in
                // the file, and every 5-byte marker is tried before any 4-byte one.
                startIndex = startIndex + 5;
            }else if((startIndex = indexOf(fileContent,addressMarker7))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker8))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker9))!=-1
                    || (startIndex = indexOf(fileContent,addressMarker10))!=-1){
                startIndex = startIndex + 4;
            }else{
                startIndex=-1;}

            if(startIndex != -1) {

                    // the address ends at 0x1F; each number ends at '/', and 0xEA 13 bytes later means another follows
                    StringBuilder number = new StringBuilder();
                    int segmentStart = startIndex;
                    // The scan expects a 0x1F byte after the address. Bytes after the last '/'
                    // never reach the number, which is read in the platform's default charset.
                    while (fileContent[startIndex] != 0x1F) {

                        if(fileContent[startIndex] == 0x2f){

                            byte[] numberArray = Arrays.copyOfRange(fileContent, segmentStart, startIndex);
                            number.append(new String(numberArray));

                            // Numbers are joined with ';', e.g. "111;222", and after the increment
                            // below startIndex stands on segmentStart, the next number's first
                            // byte.
                            if((startIndex + 13) < fileContent.length && fileContent[startIndex + 13] == (byte) 0xEA) {
                                number.append(";");
                                segmentStart = startIndex + 13 + 1;
                                startIndex = startIndex + 13;
                            }
                        }
                        startIndex++;
                    }
                    // Raised before the parts are written so that each part row carries this
                    // backup's id.
                    backupCount++;

                    boolean found=false;
                    // The joined text is the key, so the same numbers in the same order share one
                    // id.
                    for (PhoneNumber key : addressIds.keySet()) {
                        if(key.getNumber().equals(number.toString())) {
                            found=true;
                            break;
                        }
                    }
                    if(!found){
                        addressCount++;
                        addressIds.put(new PhoneNumber(number.toString()), addressCount);
                        this.newAddress=true;
                    }

                    byte[] partBody;
                    // a part: this header, 8 bytes, its file name ending at 0x00, then its data
                    byte[] partHeader = {0x1F, (byte) 0x8E, 0x1F, (byte) 0x8E};

                    List<Integer> partHeaderIndexes = indexesOf(fileContent,partHeader);

                    for(int index=0; index<partHeaderIndexes.size(); index++){
                        // The file name lies past the 4 header bytes and the 8 bytes that follow
                        // them.
                        int fileNameIndex = partHeaderIndexes.get(index)+12;
                        int fileExtensionIndex=-1;

                        // Keeps the byte after the last '.', so "a.b.jpg" has the extension "jpg".
                        while(fileContent[fileNameIndex] != 0x00) {

                            if(fileContent[fileNameIndex] == 0x2e){
                                fileExtensionIndex=fileNameIndex+1;
                            }
                            fileNameIndex++;
                        }
                            // a name without a dot has no extension
                            byte[] extensionBytes = fileExtensionIndex == -1 ? new byte[0] : Arrays.copyOfRange(fileContent, fileExtensionIndex, fileNameIndex);
                            String fileExtension = new String(extensionBytes);
                            String mimeType = mimeTypeOf(fileExtension);

                            // A txt part ends 46 bytes before the next header and any other part
                            // 40 bytes before it, while the last part runs to the end of the file.
                            // The test is case-sensitive, so "TXT" takes the first branch and gets
                            // its type from mimeTypeOf.
                            if (!fileExtension.equals("txt")) {

                                partBody = Arrays.copyOfRange(fileContent, fileNameIndex + 1, ((index + 1) < partHeaderIndexes.size()) ? partHeaderIndexes.get(index + 1) - 40 : fileContent.length);
                                partCount++;
                                importDatabase.insertPart(partCount, backupCount, mimeType, partBody, 1);

                            } else {

                                partBody = Arrays.copyOfRange(fileContent, fileNameIndex + 1, ((index + 1) < partHeaderIndexes.size()) ? partHeaderIndexes.get(index + 1) - 46 : fileContent.length);
                                partCount++;
                                importDatabase.insertPart(partCount, backupCount, "text/plain", partBody, 1);
                            }
                    }

                    // The newest id belongs to this file when it added the number; otherwise the
                    // stored id is looked up by text.
                    int addressId = addressCount;
                    if(newAddress) {
                        importDatabase.insertPhoneNumber(addressCount, number.toString());
                    }else {
                        for (Map.Entry<PhoneNumber,Integer> entry : addressIds.entrySet()) {
                            if (entry.getKey().getNumber().equals(number.toString())) {
                                addressId = entry.getValue();
                            }
                        }
                    }
                    // values is the object held in the record parser's map, so these puts change
                    // that entry too; body is the text "null", not a database null.
                    values.put("body", "null");
                    values.put("backups_id", backupCount);
                    values.put("phonenumber_id", addressId);
                    values.put("address", number.toString());
                    values.put("is_mms", 1);
                    values.put("is_real_mms", 1);
                    importDatabase.insertBackupWithDefaults(values);
                    // Cleared so the next file does not inherit it.
                    newAddress=false;

                }else{
                    // A file with no address marker is only printed and counted as skipped.
                    System.out.println("IIII File name not good "+ backupFile.getName());
                    skippedCount++;
                }
            } finally {
                // input is still null if no stream has been opened yet, e.g. when the first file
                // cannot be opened.
                if (input != null)
                    input.close();
        }
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public Map<PhoneNumber, Integer> getAddressIds() {
        return addressIds;
    }
}
