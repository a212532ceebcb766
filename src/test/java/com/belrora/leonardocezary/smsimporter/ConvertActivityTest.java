/*
 * Runs ConvertActivity end to end on Robolectric through Host, once for each backup form and once
 * for the menu. Each test writes backups into a temporary folder that Host uses as external
 * storage and gives the taps for Host to replay. It then checks the transcript Host returns and
 * the single file written in the converted-backup folder for that kind. The TemporaryFolder rule
 * gives each test a new folder, so one test's backups never reach another. The last test goes on
 * into ReportActivity and checks the mail intent that its button sends.
 */
package com.belrora.leonardocezary.smsimporter;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;
import com.belrora.leonardocezary.smsimporter.activity.ReportActivity;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.belrora.leonardocezary.smsimporter.Backups.attachment;
import static com.belrora.leonardocezary.smsimporter.Backups.message;
import static com.belrora.leonardocezary.smsimporter.Backups.msg;
import static com.belrora.leonardocezary.smsimporter.Backups.only;
import static com.belrora.leonardocezary.smsimporter.Backups.pdu;
import static com.belrora.leonardocezary.smsimporter.Backups.records;
import static com.belrora.leonardocezary.smsimporter.Backups.vmsg;
import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each kind of backup, and the menu, through ConvertActivity, run by Host as the start runs it. */
@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The app writes under this path relative to storage, and converted adds "<kind> Converted
     * Backup(s)" to it for SMS or MMS.
     */
    static final String CONVERTED = "Convert SMS from Windows Phone PRO/Android Converted Backup(s)/";
    /**
     * This base64 text must appear unchanged in the MMS backup's data attribute.
     */
    static final String PNG = "iVBORw0KGgpmYWtlaW1hZ2U=";

    private String run(long freeMb, String... taps) throws Exception {
        // A negative freeMb reports the folder's real usable space, and the null echo keeps the
        // transcript out of the console.
        return new Host(folder.getRoot(), freeMb, Arrays.asList(taps), null).run(ConvertActivity.class);
    }

    private String converted(String kind) throws Exception {
        return only(new File(folder.getRoot(), CONVERTED + kind + " Converted Backup(s)"));
    }

    private static int count(String text, String part) {
        // Counts matches by splitting with limit -1, which keeps trailing empty pieces. Example:
        // "<sms a/><sms b/>" split on "<sms " gives "", "a/>" and "b/>", three pieces, so the
        // count is 2. The part is a regular expression, and the tags passed here match literally.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void importAllWritesTheMessagesIntoAnAndroidXmlBackup() throws Exception {
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111"),
                message(false, "Hello", 130000000010000000L, "+111"), message(true, "Bye", 130000000020000000L, "+222")));

        // With no taps, Host answers every dialog with its first button, and this run goes through
        // Import all that way.
        String run = run(-1);

        assertTrue(run, run.contains("buttons: [Import all, Select]"));
        String xml = converted("SMS");
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<smses count=\"3\"") && xml.endsWith("</smses>"));
        assertEquals(3, count(xml, "<sms "));
        // 130000000000000000 ticks since 1601 is 1355526400000 ms since 1970
        assertTrue(xml, xml.contains("date=\"1355526400000\" address=\"+111\""));
        // Only the outgoing "Hello" should carry type 2, the sent type in the Android store.
        assertTrue(xml, xml.contains("type=\"2\""));
        // bodies are written as character references: "Bye"
        assertTrue(xml, xml.contains("address=\"+222\" body=\"&#66;&#121;&#101;\""));
        assertTrue(run, run.contains("Your converted backup file is called"));
        // a FAT card refuses a colon in a name
        assertFalse(new File(folder.getRoot(), CONVERTED + "SMS Converted Backup(s)").list()[0].contains(":"));
    }

    @Test
    public void aMessageWithABodyAndOnlyASmilAttachmentKeepsItsBody() throws Exception {
        // The replace swaps the empty Attachments element for one that holds a single
        // application/smil attachment.
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111").replace("<Attachments />",
                "<Attachments><MessageAttachment><AttachmentContentType>application/smil</AttachmentContentType>"
                        + "<AttachmentDataBase64String>PHNtaWw+</AttachmentDataBase64String></MessageAttachment></Attachments>")));

        run(-1);

        String xml = converted("SMS");
        // The message stays in the SMS backup as its only entry and does not become an MMS.
        assertTrue(xml, xml.contains("<smses count=\"1\"") && xml.contains("address=\"+111\" body=\"&#72;&#105;\""));
    }

    @Test
    public void anOutputFileThatCantBeWrittenIsReportedAsAFailure() throws Exception {
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111")));
        // a file stands where the folder of the converted backups goes
        write(folder.getRoot(), CONVERTED + "SMS Converted Backup(s)", "not a folder");

        // The app can't create the folder because a file already holds its path, so the write
        // fails and no success message follows.
        String run = run(-1);

        assertTrue(run, run.contains("An unexpected error occurred while writing the converted backup: it is missing or incomplete."));
        assertFalse(run, run.contains("restored successfully"));
    }

    @Test
    public void aDateThatDoesNotParseIsReportedAndLeavesTheStagingDatabaseFree() throws Exception {
        // The date has a different form from the year/month/day time that the other vmsg tests
        // use.
        write(folder.getRoot(), "a.vmsg", vmsg("INBOX", "+111", "14 Dec 2012", "Hi"));

        String run = run(-1);

        assertTrue(run, run.contains("An unexpected error occurred while reading the backup."));
        // no transaction is left open to lock the database against another connection
        new SmsBackupDbHelper(RuntimeEnvironment.getApplication(), "ImportDataFromWindowsPhone.db").getDatabase()
                .execSQL("DELETE FROM phonenumbers_table");
    }

    @Test
    public void msgWithAGroupMessageAndAnImageBecomesAnMmsBackup() throws Exception {
        // Only the incoming "Hi" from one number stays a plain SMS. The message to two numbers and
        // the image each become an MMS, which gives the counts 1 and 2 below.
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111"),
                message(false, "To both", 130000000010000000L, "+111", "+222"),
                attachment("+333", "image/png", PNG, 130000000020000000L)));

        run(-1);

        String xml = converted("MMS");
        assertEquals(1, count(xml, "<sms "));
        assertEquals(2, count(xml, "<mms "));
        // The two recipients are joined by "~" in the address, and each also gets its own addr
        // element with type 151, while +333, the image's sender, gets 137.
        assertTrue(xml, xml.contains("address=\"+111~+222\" msg_box=\"2\""));
        assertTrue(xml, xml.contains("<addr address=\"+222\" charset=\"106\" type=\"151\" />"));
        assertTrue(xml, xml.contains("ct=\"text/plain\" chset=\"106\" text=\"&#84;&#111;&#32;&#98;&#111;&#116;&#104;\""));
        assertTrue(xml, xml.contains("ct=\"image/png\" name=\"imagetransferredFromWindowsPhone_100.png\""));
        // The image's base64 goes into data unchanged.
        assertTrue(xml, xml.contains("data=\"" + PNG + "\""));
        assertTrue(xml, xml.contains("<addr address=\"+333\" charset=\"106\" type=\"137\" />"));
    }

    @Test
    public void msgWithReferencesThatXmlForbidsIsRepairedThenConverted() throws Exception {
        // The references for form feed, NUL and vertical tab name characters that XML 1.0 forbids,
        // so the file fails to parse until it is repaired.
        write(folder.getRoot(), "bad.msg", msg(message(true, "A&#xC;B", 130000000000000000L, "+111"),
                message(true, "C&#x00;D &amp; E&#x0B;F", 130000000010000000L, "+222")));

        String run = run(-1);

        assertTrue(run, run.contains("repairing it"));
        String repaired = only(new File(folder.getRoot(), "Convert SMS from Windows Phone PRO/Validated file(s)"));
        // Repair turns the form feed into a line feed and drops NUL and the vertical tab, but
        // leaves the escaped ampersand as it is.
        assertTrue(repaired, repaired.contains("<Body>A&#xA;B</Body>") && repaired.contains("<Body>CD &amp; EF</Body>"));
        String xml = converted("SMS");
        // "A\nB" and "CD & EF"
        assertTrue(xml, xml.contains("body=\"&#65;&#10;&#66;\""));
        assertTrue(xml, xml.contains("body=\"&#67;&#68;&#32;&#38;&#32;&#69;&#70;\""));
    }

    @Test
    public void vmsgIsDecodedAndCountsUnknownAndInvalidMessages() throws Exception {
        // In quoted-printable, =20 is a space, a trailing "=" is a soft line break that joins
        // "wor" and "ld", and =C3=A9 are the UTF-8 bytes of é. The second message has no number,
        // and the third holds =ZZ, which is not a hex pair.
        write(folder.getRoot(), "sms.vmsg", vmsg("INBOX", "+111", "2012/12/14 23:06:40", "Hello=20wor=\nld =C3=A9t=C3=A9")
                + vmsg("SENDBOX", "", "2012/12/15 10:00:00", "No number")
                + vmsg("INBOX", "+222", "2012/12/16 10:00:00", "Broken =ZZ text"));

        String run = run(-1);

        assertTrue(run, run.contains("1 message could not be read. Import the valid messages"));
        assertTrue(run, run.contains("There was 1 message(s) without a phone number"));
        String xml = converted("SMS");
        assertEquals(2, count(xml, "<sms "));
        // "Hello world été"
        assertTrue(xml, xml.contains("address=\"+111\" body=\"&#72;&#101;&#108;&#108;&#111;&#32;&#119;&#111;&#114;&#108;&#100;&#32;&#233;&#116;&#233;\""));
        // The SENDBOX message is written as type 2 with Unknown as its address, and the =ZZ
        // message is left out, so +222 never appears.
        assertTrue(xml, xml.contains("type=\"2\" status=\"-1\" protocol=\"0\" date=\"") && xml.contains("address=\"Unknown\""));
        assertFalse(xml, xml.contains("+222"));
    }

    @Test
    public void pduFolderIsConvertedAndAPduWithoutRecordIsLeftOut() throws Exception {
        File mms = new File(folder.getRoot(), "mms");
        // 1.pdu has a record in mms_backup.xml, while 2.pdu has none and is left out.
        write(mms, "1.pdu", pdu(new String[]{"+111", "+222"}, "text.txt", "Hi MMS".getBytes(), "pic.jpg", new byte[]{1, 2, 3}));
        write(mms, "2.pdu", pdu(new String[]{"+333"}, "t.txt", "orphan".getBytes()));
        write(mms, "mms_backup.xml", records("1.pdu"));

        String run = run(-1);

        assertTrue(run, run.contains("1 .pdu file has no record in the .xml file. Import the remaining MMS"));
        assertTrue(run, run.contains("the .pdu files with no record were left out"));
        String xml = converted("MMS");
        assertEquals(1, count(xml, "<mms "));
        // The record's date, 1355526400 in seconds, comes out as 1355526400000 ms, and its msg_box
        // of 2 carries over.
        assertTrue(xml, xml.contains("date=\"1355526400000\" address=\"+111~+222\" msg_box=\"2\""));
        assertTrue(xml, xml.contains("ct=\"text/plain\" chset=\"106\" text=\"&#72;&#105;&#32;&#77;&#77;&#83;\""));
        // The part named pic.jpg is typed image/jpeg, and its three bytes come out as base64.
        assertTrue(xml, xml.contains("ct=\"image/jpeg\"") && xml.contains("data=\"AQID\""));
        assertFalse(xml, xml.contains("+333"));
    }

    @Test
    public void severalBackupsAreListedWithLabelsAndTheChosenOneIsConverted() throws Exception {
        write(folder.getRoot(), "one.msg", msg(message(true, "Hi", 130000000000000000L, "+111")));
        write(folder.getRoot(), "bad.msg", msg(message(true, "&#xC;", 130000000000000000L, "+111")));
        write(folder.getRoot(), "two.vmsg", vmsg("INBOX", "+222", "2012/12/14 23:06:40", "Yo"));
        write(new File(folder.getRoot(), "mms"), "1.pdu", pdu(new String[]{"+333"}, "t.txt", "x".getBytes()));
        write(new File(folder.getRoot(), "mms"), "m.xml", records("1.pdu"));

        // The first tap answers the dialog that comes before the list, and the second picks a list
        // item by its text.
        String run = run(-1, "OK", "SMS - two.vmsg");

        assertTrue(run, run.contains("dialog: Backups found: choose one"));
        // The list labels each file by kind and name, and labels a folder of .pdu files by the
        // folder's name.
        assertTrue(run, run.contains("] MMS - one.msg") && run.contains("] SMS - bad.msg") && run.contains("] mms (MMS folder)"));
        String xml = converted("SMS");
        // Only the chosen backup is converted, so +111 from the other files is absent.
        assertTrue(xml, xml.contains("+222") && !xml.contains("+111"));
    }

    @Test
    public void selectLeavesOutTheUntickedNumbersAndNeedsOneTicked() throws Exception {
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111"),
                message(true, "Yo", 130000000010000000L, "+222"), message(false, "Re", 130000000020000000L, "+111")));

        // Import is tapped first, while no number is ticked and the button is off. Then +111 is
        // ticked, +222 is ticked and +111 is unticked, so Import converts only the message from
        // +222.
        String run = run(-1, "OK", "Select", "Import", "+111", "+222", "+111", "Import");

        assertTrue(run, run.contains("  [ ] +111") && run.contains("  [ ] +222") && run.contains("button: Import (off)"));
        assertTrue(run, run.contains("tap: Import\n  the button is off"));
        String xml = converted("SMS");
        assertEquals(1, count(xml, "<sms "));
        assertTrue(xml, xml.contains("address=\"+222\""));
    }

    @Test
    public void noBackupLeavesAToast() throws Exception {
        // With no backup in storage the app shows a toast, and Host prints each new toast once.
        assertTrue(run(-1).contains("toast: No message backup was found on the phone's storage."));
    }

    @Test
    public void msgThatDoesNotParseEvenRepairedIsReported() throws Exception {
        // The file stops inside Body and has no closing tags.
        write(folder.getRoot(), "cut.msg", "<?xml version=\"1.0\"?><ArrayOfMessage><Message><Body>cut");

        assertTrue(run(-1).contains("The backup could not be read, even after it was repaired."));
    }

    @Test
    public void vmsgWithOnlyInvalidMessagesIsReported() throws Exception {
        // The only message holds =ZZ, so no message is valid.
        write(folder.getRoot(), "a.vmsg", vmsg("INBOX", "+111", "2012/12/14 23:06:40", "bad =ZZ"));

        assertTrue(run(-1).contains("None of the messages in the backup could be read."));
    }

    @Test
    public void folderWithNoPduThatHasARecordIsReported() throws Exception {
        write(new File(folder.getRoot(), "mms"), "2.pdu", pdu(new String[]{"+333"}, "t.txt", "x".getBytes()));
        // The record names 1.pdu, but the folder holds only 2.pdu.
        write(new File(folder.getRoot(), "mms"), "m.xml", records("1.pdu"));

        assertTrue(run(-1).contains("None of the .pdu files in the folder has a record in its .xml file."));
    }

    @Test
    public void notEnoughFreeSpaceIsReported() throws Exception {
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111")));

        // Zero megabytes registers zero free blocks for the storage, so the space check fails
        // before anything is written.
        String run = run(0);

        assertTrue(run, run.contains("There is not enough free space on the phone's storage. The conversion needs "));
        assertFalse(new File(folder.getRoot(), CONVERTED + "SMS Converted Backup(s)").exists());
    }

    @Test
    public void menuOpensAboutLegalAndReportWhoseButtonWritesTheReportByMail() throws Exception {
        // OK answers the first dialog. After that, each menu tap opens one screen, which Host
        // prints by its title and texts and then closes.
        String run = run(-1, "OK", "About", "Legal", "Report a bug");

        assertTrue(run, run.contains("screen: About\n  Converts a Windows Phone message backup"));
        assertTrue(run, run.contains("screen: Legal\n  This app reads only the backup that you choose"));
        assertTrue(run, run.contains("screen: Report a bug\n  Found a bug?"));
        // the last screen that ConvertActivity started: the report screen, whose button asks the mail app
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        ReportActivity screen = Robolectric.buildActivity(ReportActivity.class, report).setup().get();
        // The content view's first child is the layout that ReportActivity set, with the text at
        // index 0 and the button at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        Button send = (Button) layout.getChildAt(1);
        assertEquals("Write the report", send.getText().toString());

        send.performClick();

        // The click starts the chooser, and its EXTRA_INTENT holds the mail intent checked below.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Write the report", String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Bug report: Convert SMS from Windows Phone PRO", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
