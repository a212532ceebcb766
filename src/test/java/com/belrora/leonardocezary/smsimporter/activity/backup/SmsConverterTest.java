/*
 * Stages messages and parts in SmsBackupDbHelper, runs SmsConverter over them in pages into an
 * SmsXmlWriter, and counts elements in the resulting XML. The cases check that each MMS collects
 * exactly its own parts when it is between SMS rows, at the end of a page, or has no parts.
 */
package com.belrora.leonardocezary.smsimporter.activity.backup;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;
import com.belrora.leonardocezary.smsimporter.xml.SmsXmlWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** SmsConverter grouping the rows of each MMS, one row a part, into one element. */
@RunWith(RobolectricTestRunner.class)
public class SmsConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SmsBackupDbHelper db = new SmsBackupDbHelper(RuntimeEnvironment.getApplication(), "test.db");

    /**
     * Message id becomes "+id" and date "1000"+id. An SMS gets body "sms"+id, and its part rows
     * get null type and data. Part ids are id*10+i, so message 4 gets parts 40 and 41.
     */
    private void stage(int id, int isMms, int isRealMms, String... partTexts) {
        db.insertBackup(id, 1, "+" + id, "1000" + id, isMms == 1 ? null : "sms" + id, "1", "1", isMms, isRealMms);
        for (int i = 0; i < partTexts.length; i++) {
            db.insertPart(id * 10 + i, id, isMms == 1 ? "text/plain" : null, isMms == 1 ? partTexts[i].getBytes() : null, 1);
        }
    }

    /** Converts the staged backups in pages of the given size and returns the file written. */
    private String convert(int total, int page) throws Exception {
        // Created only so the converter can be given one of its inner RestoreTask objects.
        ConvertActivity activity = Robolectric.buildActivity(ConvertActivity.class).create().get();
        File file = folder.newFile();
        SmsXmlWriter writer = new SmsXmlWriter(file);
        // The header takes the total before any page is converted.
        writer.writeHeader(total);
        SmsConverter converter = new SmsConverter(db, total, writer, activity.new RestoreTask());
        // Pages start at 0 and step by the page size; for example total 2 and page 1 give
        // convert(0,1) then convert(1,1).
        for (int start = 0; start < total; start += page) {
            converter.convert(start, page);
        }
        // Closed before reading, so the file holds everything written.
        writer.close();
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static int count(String text, String part) {
        // Limit -1 keeps trailing empty strings, so a match at the very end is still counted.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void eachMmsGathersItsOwnPartsAcrossRows() throws Exception {
        db.insertPhoneNumber(1, "+1");
        stage(1, 1, 1, "a", "b");
        stage(2, 0, 0, "");
        stage(3, 1, 0, "c");
        stage(4, 1, 0, "d", "e");
        stage(5, 0, 0, "");

        String xml = convert(5, 5);

        // The SMS rows' null-data part rows must not become part elements, so only a to e count.
        assertEquals(2, count(xml, "<sms "));
        assertEquals(3, count(xml, "<mms "));
        assertEquals(5, count(xml, "<part "));
        // "a" and "b" in the first MMS, "c" alone in the second, "d" and "e" in the third
        assertTrue(xml, xml.matches("(?s).*address=\"\\+1\".*&#97;.*&#98;.*address=\"\\+2\".*address=\"\\+3\".*&#99;.*</mms>"
                + ".*address=\"\\+4\".*&#100;.*&#101;.*</mms>.*address=\"\\+5\".*"));
    }

    @Test
    public void anMmsAtTheEndOfAPageIsWrittenWithItsParts() throws Exception {
        db.insertPhoneNumber(1, "+1");
        stage(1, 1, 1, "a", "b");
        stage(2, 1, 1, "c", "d");

        // Page size 1 puts each MMS at the end of its own page, and both must still carry their
        // two parts.
        String xml = convert(2, 1);

        assertEquals(2, count(xml, "<mms "));
        assertEquals(4, count(xml, "<part "));
    }

    @Test
    public void anMmsWithoutPartsIsWrittenWithNone() throws Exception {
        db.insertPhoneNumber(1, "+1");
        // Empty MMS before and after one with parts: each still gets its own element, and only the
        // middle one has parts.
        stage(1, 1, 1);
        stage(2, 1, 1, "a", "b");
        stage(3, 1, 1);

        String xml = convert(3, 3);

        assertEquals(3, count(xml, "<mms "));
        assertEquals(2, count(xml, "<part "));
    }
}
