/*
 * Reads a text backup of SMS messages line by line and writes each message into the import
 * database inside one transaction. parse keeps per-message fields that BEGIN:VMSG resets and
 * END:VMSG writes out. Before that, decodeQuotedPrintable and decodeHexSegment turn the collected
 * quoted-printable body into text. addressIds, errorCount and messageCount persist on the instance
 * across calls, while unknownCount is reset by each parse.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import android.database.sqlite.SQLiteDatabase;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmlFileParser {

    /**
     * Maps each number to its id; ids count up from 1 within each parse, and a message that fails
     * to decode removes its address entry.
     */
    private Map<PhoneNumber,Integer> addressIds;
    private LineNumberReader reader;
    private Pattern subjectPattern;
    private Matcher subjectMatcher;
    /**
     * True while the lines after a Subject line continue the body and are appended to it.
     */
    private boolean inFolded;
    /**
     * Set when the current body fails to decode, which keeps the message out of the database.
     */
    private boolean hasError;
    private boolean addressIsNew;
    private int errorCount;
    private int unknownCount;
    private int messageCount;

    public EmlFileParser() {
        this.addressIds = new HashMap<>();
        this.subjectPattern = Pattern.compile("^Subject[;]*ENCODING=QUOTED-PRINTABLE;CHARSET=([\\w\\d-]+):(.+)");
    }

    /**
     * Splits the run on '=', skips the empty piece before the first '=', and parses each later
     * piece as one hex byte, then reads the hexCount bytes as UTF-8; "=41=42" with hexCount 2
     * gives "AB". A piece that is not hex, or more pieces than hexCount, throws, and parse counts
     * that as a decode error.
     */
    private String decodeHexSegment(String line, int start, int end, int hexCount) {
        String encodedText = line.substring(start, end);
        byte[] fileContent = new byte[hexCount];
        String splits[] = encodedText.split("=");
        for (int i = 1; i < splits.length; i++) {
            fileContent[i - 1] = (byte) Integer.parseInt(splits[i], 16);
        }
        return new String(fileContent, Charset.forName("UTF-8"));
    }
    /**
     * Copies plain characters and gathers each unbroken run of =XX escapes, so a multi-byte
     * character spread over several escapes is decoded as a whole; lastIndex marks the '=' that
     * opened the run and hexChars counts its escapes.
     */
    public String decodeQuotedPrintable(String line) {

        StringBuilder decoded = new StringBuilder();

        boolean isDecode = false;
        int hexChars = 0;
        int lastIndex = 0;

        for (int i = 0; i < line.length(); i++) {

            // An '=' followed by its two digits and at least one more character opens a run; i
            // skips the digits, so the loop's increment lands just after them.
            if ((!isDecode) && (line.charAt(i) == '=') && (i + 2 < line.length() - 1)) {
                i = i + 2;
                isDecode = true;
                lastIndex = i - 2;
                hexChars++;

            } else if (isDecode && (line.charAt(i) == '=') && (i + 2 < line.length() - 1)) {
                i = i + 2;
                hexChars++;

            } else if ((!isDecode) && (line.charAt(i) == '=') && (i + 2 >= line.length() - 1)) {

                // An escape that reaches the end of the line is decoded alone, and moving i to the
                // length stops the loop.
                decoded.append(decodeHexSegment(line, i, line.length(), 1));
                i = i + (line.length() - i);

            } else if (isDecode && (line.charAt(i) == '=') && (i + 2 >= line.length() - 1)) {
                // An escape that ends the line closes the open run; e.g. "=41=42" arrives here at
                // i = 3 with hexChars 2 and decodes from position 0 to the end.
                hexChars++;
                i = i + (line.length() - i);
                decoded.append(decodeHexSegment(line, lastIndex, line.length(), hexChars));

            } else if (isDecode && (line.charAt(i) != '=')) {
                // The first plain character ends the run: in "x=41y" this branch decodes "=41" at
                // i = 4, and the result is "xAy".
                decoded.append(decodeHexSegment(line, lastIndex, i, hexChars));
                decoded.append(line.charAt(i));
                isDecode = false;
                hexChars = 0;
                lastIndex = 0;

            } else {
                decoded.append(line.charAt(i));
            }
        }
        return decoded.toString();
    }

    public Map<PhoneNumber, Integer> getAddressIds() {
        return addressIds;
    }

    /**
     * A message runs from BEGIN:VMSG to END:VMSG; its address line holds TEL: (TEL:number, or
     * FROMTEL:number), and its quoted-printable body, from the Subject line on, ends at END:VBODY.
     */
    public void parse(File file, SmsBackupDbHelper importDatabase) throws IOException, ParseException {

        String line;
        String address="";
        String type = "";
        String date="";
        String read="";
        int addressCount = 0;
        int backupCount = 0;
        int partCount = 0;
        StringBuilder bodyBuilder=null;
        unknownCount=0;
        reader = new LineNumberReader(new FileReader(file));
        SQLiteDatabase database=importDatabase.getDatabase();
        database.beginTransaction();
        // a failure (a date that does not parse, a read error) still ends the transaction, not
        // successful, and closes the file
        try {
            while ((line = reader.readLine()) != null) {

                if(line.equals("BEGIN:VMSG")){
                    hasError=false;
                    messageCount++;
                    bodyBuilder=new StringBuilder();
                    type="";
                    addressIsNew=false;
                    address="";
                    date="";
                    read="";
                }

                // store the message, or drop its address if decoding failed
                if(line.equals("END:VMSG")){
                    if(!hasError) {

                        // The newest id is right when this message added its address; otherwise
                        // the loop finds the stored id by number.
                        int addressId = addressCount;
                        if (addressIsNew) {
                            importDatabase.insertPhoneNumber(addressCount, address);
                        } else {
                            for (Map.Entry<PhoneNumber, Integer> entry : addressIds.entrySet()) {
                                if (entry.getKey().getNumber().equals(address)) {
                                    addressId = entry.getValue();
                                }
                            }
                        }

                        backupCount++;
                        // backupCount is raised first so the backup and its one empty part share
                        // that id; an empty body is stored as null.
                        importDatabase.insertBackup(backupCount, addressId, address, date, bodyBuilder.length() == 0 ? null : bodyBuilder.toString(), type, read, 0, 0);
                        importDatabase.insertPart(++partCount, backupCount, null, null, 0);
                    }else{

                        for (Iterator<Map.Entry<PhoneNumber, Integer>> iterator = addressIds.entrySet().iterator(); iterator.hasNext();) {
                            Map.Entry<PhoneNumber, Integer> entry = iterator.next();
                            if ((entry.getKey().getNumber().equals(address))) {
                                iterator.remove();
                            }
                        }
                    }
                }

                // ADDRESS
                else if(line.contains("TEL:") && address.isEmpty()) {
                    // Takes the text after "FROMTEL:", or after the first four characters
                    // otherwise; only the first address line of a message is used.
                    address = line.substring(((line.startsWith("FROMTEL:")) ? 8 : 4), line.length());
                    if(address.isEmpty()){
                        address="Unknown";
                        unknownCount++;
                    }

                    boolean found = false;
                    for (PhoneNumber key : addressIds.keySet()) {
                        if (key.getNumber().equals(address)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        addressIds.put(new PhoneNumber(address), ++addressCount);
                        addressIsNew = true;
                    }
                }

                // DATE
                else if(line.startsWith("Date:") && date.isEmpty()) {
                    String dateString = line.substring(5, line.length());
                    SimpleDateFormat parser = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    parser.setTimeZone(TimeZone.getDefault());
                    // Text not in yyyy/MM/dd HH:mm:ss form throws ParseException, which ends the
                    // whole parse; the date is kept as epoch milliseconds in text form.
                    Date dateObj = parser.parse(dateString);
                    date= dateObj.getTime()+"";
                }

                // READ
                else if(line.startsWith("X-READ:") && read.isEmpty()) {
                    String readText = line.substring(7, line.length());
                    String readValue;

                    readValue = new String(readText.getBytes(), "UTF-8");
                    // Anything but UNREAD, even an empty value, counts as read.
                    read = readValue.equals("UNREAD")? "0" : "1";

                }
                else if (line.startsWith("Subject") && (bodyBuilder.length() == 0)) {
                    // The pattern wants "Subject", optional ';' characters, then
                    // ENCODING=QUOTED-PRINTABLE;CHARSET=name: text, and captures the charset and
                    // the still-encoded text.
                    subjectMatcher = subjectPattern.matcher(line);
                    // a Subject line that does not match (an empty text) adds nothing
                    String subject = "";
                    if (subjectMatcher.find()) {

                        String charset = subjectMatcher.group(1);
                        // An unknown charset name throws UnsupportedEncodingException out of
                        // parse.
                        subject = new String(subjectMatcher.group(2).getBytes(), charset);
                        // A trailing '=' is a soft line break, so the lines that follow are joined
                        // onto this body.
                        subject = (subject.endsWith("=")) ? subject.substring(0, subject.length() - 1) : subject;
                    }
                    bodyBuilder.append(subject);
                    inFolded = true;
                }

                //TYPE
                else if(line.startsWith("X-BOX:") && type.isEmpty() ){
                    type = line.contains("INBOX") ? "1" : "2";
                }

                else if (!inFolded || bodyBuilder == null || line.equals("END:VBODY")){

                    // only a body still folded is decoded: once decoded, the lines after it (END:VENV)
                    // would decode it again and count its error twice
                    if (inFolded && bodyBuilder!= null && bodyBuilder.length() > 0) {
                        String body = "";
                        try {
                            body = decodeQuotedPrintable(bodyBuilder.toString());
                            bodyBuilder.replace(0, bodyBuilder.length(), body);
                        } catch (Exception e) {
                            // The message is marked so that END:VMSG drops it rather than storing
                            // a partly decoded body.
                            hasError = true;
                            errorCount++;
                           System.out.println(body);
                        }
                    }
                    inFolded=false;
                } else {
                    // The line is joined without its soft break, so "=41=" then "=42" become
                    // "=41=42" and decode as one run.
                    if(line.endsWith("=")) line = line.substring(0, line.length()-1);
                    bodyBuilder.append(line);
                    inFolded = true;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            reader.close();
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getUnknownCount() {
        return unknownCount;
    }
}
