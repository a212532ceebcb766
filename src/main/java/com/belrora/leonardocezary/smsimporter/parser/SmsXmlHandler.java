/*
 * Reads a message backup XML with a SAX parser and writes it into the database helper. Each
 * distinct joined address becomes a thread, and each message is stored as parts plus one backup
 * row. While an element is open, a flag routes its character data into a StringBuilder. The
 * element's end converts that text, and the end of Message writes the rows. parse first tries the
 * raw file. On any failure it empties the tables, resets all state, writes a repaired copy with
 * XmlSanitizer and parses that copy, reporting steps 1 and 2 to the calling task.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import android.util.Base64;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;
import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;
import com.belrora.leonardocezary.smsimporter.activity.backup.BackupStorage;
import com.belrora.leonardocezary.smsimporter.model.MmsPart;
import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SmsXmlHandler extends DefaultHandler {

    /**
     * Maps each distinct address string of a message to its thread id. Ids start at 1 and are
     * assigned in the order addresses are first seen.
     */
    private Map<PhoneNumber, Integer> numberIndex;
    private List<String> strings;
    private List<MmsPart> parts;
    private SmsBackupDbHelper store;
    private BackupStorage fileProvider;
    private XmlSanitizer sanitizer;
    private final String messageTag = "Message";
    private final String stringTag = "string";
    private final String bodyTag = "Body";
    private final String incomingTag = "IsIncoming";
    private final String readTag = "IsRead";
    private final String timestampTag = "LocalTimestamp";
    private final String contentTypeTag = "AttachmentContentType";
    private final String dataTag = "AttachmentDataBase64String";
    private final String senderTag = "Sender";
    /**
     * Each flag is set by startElement and cleared by endElement for its element, and tells
     * characters which builder receives text.
     */
    private boolean inString, inBody, inIncoming, inRead,
            inTimestamp, inSender, inContentType, inAttachmentData;
    /**
     * messageCount is the id of the current message, partCount is a part id that keeps rising
     * across all messages, threadCount is the last thread id given out, and unknownCount counts
     * addresses written as "Unknown".
     */
    private int threadCount, messageCount, partCount, unknownCount;
    private boolean hasContent, hasAttachments, hasText, hasSender;
    /**
     * read, date and boxType are not cleared between messages, so a message missing one of those
     * elements inherits the previous message's value.
     */
    private String address, read, date, boxType;
    private StringBuilder addressBuilder, senderBuilder, bodyBuilder,
            incomingBuilder, readBuilder, timestampBuilder, contentTypeBuilder, dataBuilder;

    public SmsXmlHandler(SmsBackupDbHelper db, BackupStorage fileProvider) {
        store = db;
        this.fileProvider = fileProvider;
        resetState();
    }

    /**
     * Runs in the constructor and again before the retry, so the second pass restarts ids at 1 to
     * match the freshly created tables.
     */
    private void resetState() {
        numberIndex = new HashMap<>();
        strings = new ArrayList<>();
        parts = new ArrayList<>();

        inString = false;
        inBody = false;
        inIncoming = false;
        inRead = false;
        inTimestamp = false;
        inSender = false;
        inContentType = false;
        inAttachmentData = false;

        threadCount = 0;
        messageCount = 0;
        partCount = 0;
        unknownCount = 0;

        hasContent = false;
        hasAttachments = false;
        hasText = false;
        hasSender = false;

        address = "";
        read = "";
        date = "";
        boxType = "";

        addressBuilder = null;
        senderBuilder = null;
        bodyBuilder = null;
        incomingBuilder = null;
        readBuilder = null;
        timestampBuilder = null;
        contentTypeBuilder = null;
        dataBuilder = null;
    }

    /**
     * The index filled by the last parse; isNewAdded is false for addresses that appeared in more
     * than one message.
     */
    public Map<PhoneNumber, Integer> getNumberIndex() {
        return numberIndex;
    }

    /**
     * Both activities' parse tasks show the steps (1 validating, 2 reading the repaired copy),
     * each under its own method's name.
     */
    private interface StepListener {
        void reportParseProgress(int step);
    }

    /**
     * Adapts the convert task's progress callback to StepListener.
     */
    public void parse(File file, final ConvertActivity.ParseTask parseTask) throws IOException, ParserConfigurationException, SAXException {
        parse(file, new StepListener() {
            public void reportParseProgress(int step) {
                parseTask.reportParseProgress(step);
            }
        });
    }

    /**
     * Adapts the import task's reportProgress to StepListener.
     */
    public void parse(File file, final ImportActivity.FileImportTask importTask) throws IOException, ParserConfigurationException, SAXException {
        parse(file, new StepListener() {
            public void reportParseProgress(int step) {
                importTask.reportProgress(step);
            }
        });
    }

    private void parse(File file, StepListener parseTask) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser parser = spf.newSAXParser();

        InputStream in = null;
        try {
            try {
                in = new FileInputStream(file);
                // First attempt on the file as given. Any exception, including one thrown by this
                // handler's own callbacks partway through, leads to the repair path.
                parser.parse(in, this);
            } catch (Exception ex) {
                // Rows written by the failed pass are discarded by dropping and recreating the
                // tables.
                store.dropTables();
                store.createTables();
                // reset parser
                resetState();
                // 1. sanitize xml
                File validFile;
                try {
                    parseTask.reportParseProgress(1);
                    sanitizer = new XmlSanitizer(fileProvider);
                    sanitizer.replaceInvalidChars(file);
                    validFile = sanitizer.getOutputFile();
                } catch (Exception e) {
                    // A failure while repairing is reported as an IOException with no cause
                    // attached.
                    throw new IOException();
                }
                // 2. parse valid xml
                SAXParserFactory validSpf = SAXParserFactory.newInstance();
                SAXParser validParser = validSpf.newSAXParser();
                // The stream on the original file is closed before the repaired copy is opened.
                if (in != null) {
                    in.close();
                }
                in = new FileInputStream(validFile);
                parseTask.reportParseProgress(2);
                // Errors from this second pass reach the caller, and there is no further retry.
                validParser.parse(in, this);


            }
        } finally {
            if (in != null) {
                in.close();
            }
            // Runs on success and on failure, so strings and parts are null after any parse.
            strings = null;
            parts = null;
        }
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public int getUnknownCount() {
        return unknownCount;
    }

    @Override
    public void characters(char ch[], int start, int length) {
        if (this.inString) {
            // Recipient text is trimmed, and pieces that are only whitespace are ignored, so
            // hasText becomes true only when real text arrives.
            String aux = new String(ch, start, length).trim();
            if (!aux.isEmpty()) {
                hasText = !aux.isEmpty();
                addressBuilder.append(aux);
            }
        }
        if (this.inBody) {
            // Body text is kept untrimmed, so leading and trailing whitespace in a message
            // survive.
            bodyBuilder.append(new String(ch, start, length));
        }
        if (this.inIncoming) {
            incomingBuilder.append(new String(ch, start, length).trim());
        }
        if (this.inRead) {
            readBuilder.append(new String(ch, start, length).trim());
        }

        if (this.inContentType) {
            contentTypeBuilder.append(new String(ch, start, length));
        }

        if (this.inAttachmentData) {
            dataBuilder.append(new String(ch, start, length));
        }

        if (this.inTimestamp) {
            timestampBuilder.append(new String(ch, start, length));
        }

        if (this.inSender) {
            String aux = new String(ch, start, length).trim();
            if (!aux.isEmpty()) {
                hasSender = !aux.isEmpty();
                senderBuilder.append(aux);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        // Handled outside the else-if chain. A non-empty sender plus ";" is put in front of the
        // recipients, so with recipients "111;" and sender "S" the address becomes "S;111;". With
        // no sender text and no recipient yet, the address starts as "Unknown;".
        if (qName.equalsIgnoreCase(senderTag)) {
            inSender = false;
            if (hasSender && senderBuilder.length() > 0) {
                senderBuilder.append(";");
                if (addressBuilder == null) {
                    addressBuilder = new StringBuilder();
                }
                addressBuilder.insert(0, senderBuilder.toString());
            } else if (!hasSender && senderBuilder.length() == 0 && addressBuilder == null) {
                addressBuilder = new StringBuilder();
                addressBuilder.append("Unknown;");
                unknownCount++;
            }
        }

        if (qName.equalsIgnoreCase(timestampTag)) {
            inTimestamp = false;
            if (timestampBuilder.length() > 0) {
                // 100 ns ticks since 1601 to milliseconds since 1970
                date = ""
                        + (Long.parseLong(timestampBuilder.toString()) / 10000 - 11644473600000L);

            }
        } else if (qName.equalsIgnoreCase(readTag)) {
            inRead = false;
            if (readBuilder.length() > 0) {
                // Exactly "false" gives "0"; any other non-empty text gives "1".
                read = readBuilder.toString().equals("false") ? "0" : "1";
            }
        } else if (qName.equalsIgnoreCase(incomingTag)) {
            inIncoming = false;
            if (incomingBuilder.length() > 0) {
                // Exactly "false" gives "2"; any other non-empty text gives "1".
                boxType = incomingBuilder.toString().equals("false") ? "2" : "1";
            }
        } else if (qName.equalsIgnoreCase(bodyTag)) {
            inBody = false;
        } else if (qName.equalsIgnoreCase(contentTypeTag)) {
            inContentType = false;
        } else if (qName.equalsIgnoreCase(dataTag)) {
            // Data is stored only once the content type element is closed and the type is not
            // application/smil. The base64 text is decoded and stored as a part with flag 0 under
            // the current message id. inAttachmentData stays true until the message ends.
            if (!inContentType && !contentTypeBuilder.toString().equals("application/smil")) {
                if (dataBuilder.length() > 0) {
                    partCount++;
                    System.out.println("" + dataBuilder.toString() + "\n\n");
                    byte[] bytes = Base64.decode(dataBuilder.toString(), Base64.DEFAULT);
                    store.insertPart(partCount, messageCount, contentTypeBuilder.toString(), bytes, 0);
                    hasAttachments = true;
                    hasContent = true;
                }
            }
        } else if (qName.equalsIgnoreCase(stringTag)) {
            // Each recipient with text gets a trailing ";"; an empty recipient with nothing
            // collected yet becomes "Unknown;". For example, recipients "111" and "222" build
            // "111;222;".
            inString = false;
            if (hasText && addressBuilder.length() > 0) {
                addressBuilder.append(";");
            } else if (!hasText && addressBuilder.length() == 0) {
                addressBuilder.append("Unknown;");
                unknownCount++;
            }
        } else if (qName.equalsIgnoreCase(messageTag)) {

            // Drops the final separator, so "S;111;" becomes "S;111".
            address = addressBuilder.deleteCharAt(addressBuilder.lastIndexOf(";")).toString();

            // A separator after index 0 means at least two entries remain in the address.
            int lastSeparator = address.lastIndexOf(";");
            int threadId = -1;

            // The lookup compares number strings instead of using the map key, because the keys'
            // equality also depends on their flags.
            boolean found = false;
            for (PhoneNumber p : numberIndex.keySet()) {
                if (p.getNumber().equals(address)) {
                    p.setNewAdded(false);
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Each new address gets the next id, and the same id is written to the store.
                threadCount++;
                threadId = threadCount;
                PhoneNumber phoneNumber = new PhoneNumber(address);
                numberIndex.put(phoneNumber, threadCount);
                store.insertPhoneNumber(threadCount, address);
            } else {
                for (Map.Entry<PhoneNumber, Integer> entry : numberIndex.entrySet()) {
                    if (entry.getKey().getNumber().equals(address)) {
                        threadId = entry.getValue();
                    }
                }
            }

            // Only messages without attachment data get this part. With two or more entries in the
            // address, the body is stored as a text/plain part with flag 1; otherwise an empty
            // part with null type and data is stored.
            if (!inAttachmentData) {
                partCount++;

                if (lastSeparator > 0) {
                    byte[] bytes = bodyBuilder.toString().getBytes();
                    store.insertPart(partCount, messageCount, "text/plain", bytes, 1);
                    hasContent = true;
                } else {
                    store.insertPart(partCount, messageCount, null, null, 0);
                }
            }

            // When content went into parts, the body column is null. It is also null when the body
            // is empty. For example, a text message to a single address keeps its body in this
            // row.
            int multipart = hasContent ? 1 : 0;
            int hasData = inAttachmentData ? 1 : 0;
            String body = hasContent || bodyBuilder.length() == 0 ? null : bodyBuilder.toString();

            store.insertBackup(
                    messageCount,
                    threadId,
                    address,
                    date,
                    body,
                    boxType,
                    read,
                    multipart,
                    hasData
            );

            // Clearing these makes the next message's Sender and string elements start new
            // builders.
            addressBuilder = null;
            senderBuilder = null;
            address = "";
            inAttachmentData = false;
        }

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        if (qName.equalsIgnoreCase(messageTag)) {
            // Counting at the start gives message ids 1, 2, 3 in document order, which part rows
            // use while the message is open.
            messageCount++;
            hasContent = false;
            // a message without a Body element has an empty body, not the previous one's
            bodyBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(stringTag)) {
            inString = true;
            hasText = false;

            // One builder collects every recipient of the message; it is created only for the
            // first string element.
            if (addressBuilder == null) {
                addressBuilder = new StringBuilder();
            }
        } else if (qName.equalsIgnoreCase(bodyTag)) {
            inBody = true;
            bodyBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(incomingTag)) {
            inIncoming = true;
            incomingBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(readTag)) {
            inRead = true;
            readBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(contentTypeTag)) {
            inContentType = true;
            contentTypeBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(dataTag)) {
            inAttachmentData = true;
            dataBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(timestampTag)) {
            inTimestamp = true;
            timestampBuilder = new StringBuilder();
        } else if (qName.equalsIgnoreCase(senderTag)) {
            inSender = true;
            // Reset for each Sender element; the builder is reused if it already exists within the
            // message.
            hasSender = false;
            if (senderBuilder == null) {
                senderBuilder = new StringBuilder();
            }
        }
    }
}
