/*
 * Drives the three readers into one SmsBackupDbHelper and compares what they stage. SmsXmlHandler
 * reads .msg files, EmlFileParser reads .vmsg files, and MmsFileImporter reads .pdu files named by
 * a RecordsXmlParser. The checks cover number ids, counters and rows rendered by staged(). It also
 * runs XmlSanitizer on a file whose character reference straddles a read boundary, and compares
 * the repaired output byte for byte.
 */
package com.belrora.leonardocezary.smsimporter.parser;

import android.database.Cursor;
import android.os.Environment;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;
import com.belrora.leonardocezary.smsimporter.activity.backup.BackupStorage;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;
import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.belrora.leonardocezary.smsimporter.Backups.message;
import static com.belrora.leonardocezary.smsimporter.Backups.msg;
import static com.belrora.leonardocezary.smsimporter.Backups.pdu;
import static com.belrora.leonardocezary.smsimporter.Backups.records;
import static com.belrora.leonardocezary.smsimporter.Backups.vmsg;
import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The rules of the three readers and of the repair of a .msg file. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test method, so each test works through its own helper.
     */
    private final SmsBackupDbHelper db = new SmsBackupDbHelper(RuntimeEnvironment.getApplication(), "test.db");

    /**
     * A TreeMap keyed by the number's text prints in sorted order, so the assertions can compare
     * fixed strings.
     */
    private static Map<String, Integer> numbers(Map<PhoneNumber, Integer> ids) {
        Map<String, Integer> numbers = new TreeMap<>();
        for (Map.Entry<PhoneNumber, Integer> entry : ids.entrySet()) {
            numbers.put(entry.getKey().getNumber(), entry.getValue());
        }
        return numbers;
    }

    /** The staged rows, sorted: the query has no order. */
    private String staged() {
        List<String> rows = new ArrayList<>();
        // Offset 0 and limit -1 page over every staged backup and part.
        Cursor c = db.queryBackupPage(0, -1);
        while (c.moveToNext()) {
            byte[] data = c.getBlob(c.getColumnIndex("data"));
            // Each row reads "backup address type data", with "-" for a row that has no data.
            rows.add(c.getString(c.getColumnIndex("backups_id")) + " " + c.getString(c.getColumnIndex("address")) + " "
                    + c.getString(c.getColumnIndex("ct")) + " " + (data == null ? "-" : Arrays.toString(data)) + "\n");
        }
        c.close();
        Collections.sort(rows);
        return String.join("", rows);
    }

    @Test
    public void msgMessagesShareANumbersThreadAndOnesWithoutANumberAreUnknown() throws Exception {
        // a and b go to +1, c has no number, and d has two numbers.
        File file = write(folder.getRoot(), "b.msg", msg(message(true, "a", 130000000000000000L, "+1"),
                message(false, "b", 130000000000000000L, "+1"), message(false, "c", 130000000000000000L),
                message(false, "d", 130000000000000000L, "+1", "+2")));
        SmsXmlHandler handler = new SmsXmlHandler(db, new BackupStorage());

        handler.parse(file, Robolectric.buildActivity(ConvertActivity.class).get().new ParseTask());

        // Ids follow first appearance: +1 takes 1, the number-less c takes Unknown as 2, and d's
        // numbers joined by ";" take 3.
        assertEquals("{+1=1, +1;+2=3, Unknown=2}", numbers(handler.getNumberIndex()).toString());
        assertEquals(1, handler.getUnknownCount());
        assertEquals(false, handler.hasAttachments());
        // Only d, the message with two numbers, is staged with a text/plain part; 100 is the ASCII
        // code of its body "d".
        assertEquals("1 +1 null -\n2 +1 null -\n3 Unknown null -\n4 +1;+2 text/plain [100]\n", staged());
    }

    @Test
    public void aMsgMessageWithoutABodyHasNone() throws Exception {
        // The Body element is removed entirely here, not just left empty.
        String noBody = message(true, "", 130000000000000000L, "+2").replace("<Body></Body>", "");
        File file = write(folder.getRoot(), "b.msg", msg(noBody, message(true, "a", 130000000000000000L, "+1"), noBody));

        new SmsXmlHandler(db, new BackupStorage()).parse(file, Robolectric.buildActivity(ConvertActivity.class).get().new ParseTask());

        // Both bodiless messages are stored with a null body around the one that has text.
        assertEquals("[null, a, null]", bodies());
    }

    private String bodies() {
        List<String> bodies = new ArrayList<>();
        // Ordering by backups_id lists the bodies in the order the messages were staged.
        Cursor c = db.getDatabase().rawQuery("SELECT body FROM backups_table ORDER BY backups_id", null);
        while (c.moveToNext()) {
            bodies.add(c.getString(0));
        }
        c.close();
        return bodies.toString();
    }

    @Test
    public void quotedPrintableDecodesRunsOfBytesAtEitherEnd() {
        EmlFileParser parser = new EmlFileParser();

        assertEquals("Hello world", parser.decodeQuotedPrintable("Hello=20world"));
        // Several =XX escapes in a row are gathered into bytes and decoded together, so =C3=A9
        // becomes one é at either end of the string.
        assertEquals("été", parser.decodeQuotedPrintable("=C3=A9t=C3=A9"));
        // =3D yields a literal equals sign inside the text.
        assertEquals("a = b", parser.decodeQuotedPrintable("a =3D b"));
        // An escape at the very end of the input is decoded too.
        assertEquals("xA", parser.decodeQuotedPrintable("x=41"));
    }

    @Test
    public void anUndecodableVmsgMessageIsCountedOnceAndItsNumberDropped() throws Exception {
        // The three messages are one valid message with an escape, one with the undecodable =ZZ,
        // and one with an empty address.
        File file = write(folder.getRoot(), "a.vmsg", vmsg("INBOX", "+111", "2012/12/14 23:06:40", "ok =3D fine")
                + vmsg("INBOX", "+222", "2012/12/14 23:06:41", "bad =ZZ") + vmsg("INBOX", "", "2012/12/14 23:06:42", "x"));
        EmlFileParser parser = new EmlFileParser();

        parser.parse(file, db);

        assertEquals(3, parser.getMessageCount());
        assertEquals(1, parser.getErrorCount());
        assertEquals(1, parser.getUnknownCount());
        // +222 is gone and Unknown holds 3, so the number ids skip 2.
        assertEquals("{+111=1, Unknown=3}", numbers(parser.getAddressIds()).toString());
        // The staged backups are numbered 1 and 2 with no gap, so backup ids run apart from number
        // ids.
        assertEquals("1 +111 null -\n2 Unknown null -\n", staged());
        assertEquals(2, db.countBackups());
    }

    @Test
    public void aVmsgEmptyTextIsNoBodyAndADateThatDoesNotParseEndsTheTransaction() throws Exception {
        // An empty message text is stored as a null body.
        new EmlFileParser().parse(write(folder.getRoot(), "a.vmsg", vmsg("INBOX", "+111", "2012/12/14 23:06:40", "")), db);

        assertEquals("[null]", bodies());
        try {
            new EmlFileParser().parse(write(folder.getRoot(), "b.vmsg", vmsg("INBOX", "+111", "14 Dec 2012", "x")), db);
            fail();
        } catch (ParseException expected) {
            // The ParseException for a date not in the year/month/day form leaves no transaction
            // open on the database.
            assertFalse(db.getDatabase().inTransaction());
        }
    }

    @Test
    public void pduNumbersPartsAndSkippedFiles() throws Exception {
        File dir = folder.newFolder("mms");
        // 4.pdu is not listed in the records file.
        write(dir, "r.xml", records("1.pdu", "2.pdu", "3.pdu", "5.pdu", "6.pdu"));
        RecordsXmlParser records = new RecordsXmlParser();
        records.parse(new File(dir, "r.xml"));
        MmsFileImporter importer = new MmsFileImporter(db);
        importer.setRecordParser(records);
        byte[] full = pdu(new String[]{"+333"}, "a.gif", new byte[]{7});
        // the other kind of marker, 89 1E 00 80: the numbers follow 4 bytes after it
        byte[] second = new byte[full.length - 1];
        System.arraycopy(full, 0, second, 0, 5);
        // The copy keeps bytes 0 to 4, drops byte 5 and keeps the rest, so second is one byte
        // shorter than full.
        System.arraycopy(full, 6, second, 5, full.length - 6);

        importer.importFile(write(dir, "1.pdu", pdu(new String[]{"+111", "+222"}, "t.txt", "Hi".getBytes(), "p.png", new byte[]{1, 2})));
        importer.importFile(write(dir, "2.pdu", second));
        importer.importFile(write(dir, "3.pdu", pdu(new String[]{"+111", "+222"}, "v.vcf", new byte[]{3})));
        // This file has a valid layout but no record, and its number +444 never reaches the ids.
        importer.importFile(write(dir, "4.pdu", pdu(new String[]{"+444"}, "t.txt", "x".getBytes())));
        // A file without a marker is counted and skipped.
        importer.importFile(write(dir, "5.pdu", "no marker".getBytes()));

        // a part's name without a dot has no extension, and no type
        importer.importFile(write(dir, "6.pdu", pdu(new String[]{"+666"}, "noname", new byte[]{6}, "t.txt", "y".getBytes())));

        // All six files are counted; the two skipped are 4.pdu, which has no record, and 5.pdu,
        // which has no marker.
        assertEquals(6, importer.getFileCount());
        assertEquals(2, importer.getSkippedCount());
        // 3.pdu reuses id 1 for +111;+222, so 6.pdu's number is the third to get an id.
        assertEquals("{+111;+222=1, +333=2, +666=3}", numbers(importer.getAddressIds()).toString());
        // The content types come from the part names' extensions: .png, .txt, .gif and .vcf. [72,
        // 105] is "Hi", and 6.pdu's backup 4 holds an empty type for "noname".
        assertEquals("1 +111;+222 image/png [1, 2]\n1 +111;+222 text/plain [72, 105]\n2 +333 image/gif [7]\n"
                + "3 +111;+222 text/vcard [3]\n4 +666  [6]\n4 +666 text/plain [121]\n", staged());
    }

    @Test
    public void repairKeepsValidReferencesMendsTheOthersAndDropsALoneAmpersand() throws Exception {
        // Points external storage at the temporary folder, so the output file is created there.
        ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
        // 8190 characters leave two bytes before the 8192-byte boundary, so "&#xC;" is split
        // across two reads.
        char[] padding = new char[8190];
        Arrays.fill(padding, 'x');
        // the form feed starts two bytes before the first 8 KiB read ends
        String text = new String(padding) + "&#xC;y &amp; &lt;&#x00;&#x0B;z & w&#xD;";
        File input = write(folder.getRoot(), "in.msg", text);
        XmlSanitizer sanitizer = new XmlSanitizer(new BackupStorage());

        sanitizer.replaceInvalidChars(input);

        File output = sanitizer.getOutputFile();
        // The output keeps the input's name with a "Validated_" prefix, in a fixed folder under
        // external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Convert SMS from Windows Phone PRO/Validated file(s)/Validated_in.msg"), output);
        // &#xC; becomes &#xA;, while &amp;, &lt; and &#xD; stay. &#x00; and &#x0B; are removed,
        // and the lone & goes, leaving two spaces.
        assertEquals(new String(padding) + "&#xA;y &amp; &lt;z  w&#xD;", new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
    }
}
