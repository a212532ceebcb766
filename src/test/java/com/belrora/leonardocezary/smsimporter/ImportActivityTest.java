/*
 * Runs ImportActivity through Host on a temporary storage folder, answering its prompts from a
 * scripted list of taps, and checks two things: the transcript Host returns and the rows Host
 * keeps as the phone's SMS and MMS stores. Each test first writes a backup with the Backups
 * helpers, then runs, then reads the stores through the host field. That field is only filled by a
 * run, so the store helpers must come after it.
 */
package com.belrora.leonardocezary.smsimporter;

import android.content.ContentValues;
import android.net.Uri;

import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.belrora.leonardocezary.smsimporter.Backups.attachment;
import static com.belrora.leonardocezary.smsimporter.Backups.message;
import static com.belrora.leonardocezary.smsimporter.Backups.msg;
import static com.belrora.leonardocezary.smsimporter.Backups.pdu;
import static com.belrora.leonardocezary.smsimporter.Backups.records;
import static com.belrora.leonardocezary.smsimporter.Backups.vmsg;
import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** ImportActivity, started by name as the start does, writing into the phone's message store. */
@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * A fresh root for each test, so no test's backups appear in another test's scan of the
     * storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reassigned on every run; the assertions and mms() read whichever Host ran last.
     */
    private Host host;

    /**
     * Passes -1 as the free space and null as the console; the taps are consumed in order. The
     * first test shows that a run with no taps still grants the role and imports everything.
     */
    private String run(String... taps) throws Exception {
        host = new Host(folder.getRoot(), -1, Arrays.asList(taps), null);
        return host.run(ImportActivity.class);
    }

    /**
     * Buckets MMS rows by URI: a row whose path has more than two segments is filed under its
     * second segment, for example x/addr/y under "addr". Every shorter path is filed under "",
     * which the PDU test uses as the message row itself.
     */
    private List<String> mms(String kind) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<Uri, ContentValues> row : host.mms.rows.entrySet()) {
            if (kind.equals(row.getKey().getPathSegments().size() > 2 ? row.getKey().getPathSegments().get(1) : "")) {
                // ContentValues.toString gives key=value pairs, which the assertions search with
                // contains.
                rows.add(row.getValue().toString());
            }
        }
        return rows;
    }

    /**
     * Three numbers: an incoming SMS (true, read back as type=1), an outgoing one (false, type=2)
     * and a PNG attachment from +333, so the selection tests can tick a single number.
     */
    private void writeMsg() throws Exception {
        write(folder.getRoot(), "backup.msg", msg(message(true, "Hi", 130000000000000000L, "+111"),
                message(false, "Yo", 130000000010000000L, "+222"),
                attachment("+333", "image/png", ConvertActivityTest.PNG, 130000000020000000L)));
    }

    @Test
    public void importAllWritesEachSmsAndMmsIntoThePhonesStore() throws Exception {
        writeMsg();

        String run = run();

        assertTrue(run, run.contains("this app must be the default SMS app"));
        assertTrue(run, run.contains("request: make com.belrora.leonardocezary.smsimporter.pro the default SMS app\n  granted"));
        // The transcript must show the restore reaching 100% before the role is handed back to the
        // phone's own SMS app.
        assertTrue(run, run.contains("status: Restoring: 100% done\nrequest: make " + Host.PHONE_SMS_APP + " the default SMS app"));
        assertTrue(run, run.contains("Your messages were restored successfully."));
        // the workers run side by side, so the rows come in any order
        assertEquals(2, host.sms().size());
        assertTrue(host.sms().toString(), host.sms().toString().contains("address=+111 body=Hi date=1355526400000 read=1 type=1"));
        assertTrue(host.sms().toString(), host.sms().toString().contains("address=+222 body=Yo date=1355526401000 read=1 type=2"));
        // One attachment gives three MMS rows. The test reads them by position in the map's key
        // order: the message row, then the address row, then the part row.
        assertEquals(3, host.mms.rows.size());
        List<Uri> uris = new ArrayList<>(host.mms.rows.keySet());
        ContentValues mms = host.mms.rows.get(uris.get(0));
        assertEquals(1355526402L, (long) mms.getAsLong("date"));
        assertEquals(1, (int) mms.getAsInteger("msg_box"));
        assertEquals(0, (int) mms.getAsInteger("read"));
        assertEquals("+333", host.mms.rows.get(uris.get(1)).getAsString("address"));
        assertEquals(137, (int) host.mms.rows.get(uris.get(1)).getAsInteger("type"));
        assertEquals("image/png", host.mms.rows.get(uris.get(2)).getAsString("ct"));
        // Base64 flag 0 is DEFAULT; the stored part data must equal the decoded PNG bytes exactly.
        assertArrayEquals(android.util.Base64.decode(ConvertActivityTest.PNG, 0), host.mms.data(uris.get(2)));
    }

    @Test
    public void withNoDefaultSmsAppTheImportAsksForTheRoleAndRuns() throws Exception {
        writeMsg();
        // Host is built before the default SMS package is cleared and before run, so the activity
        // starts with no default SMS app set.
        host = new Host(folder.getRoot(), -1, Arrays.asList("Select", "+111", "Import"), null);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);

        String run = host.run(ImportActivity.class);

        assertTrue(run, run.contains("this app must be the default SMS app"));
        // Ticking only +111 imports its one SMS and nothing else.
        assertEquals(1, host.sms().size());
    }

    @Test
    public void selectWritesOnlyTheTickedNumbersMessages() throws Exception {
        writeMsg();

        run("Select", "+222", "Import");

        assertEquals(1, host.sms().size());
        assertEquals("+222", host.sms().get(0).getAsString("address"));
        // +222 sent only a text, so selecting it alone leaves the MMS store empty.
        assertTrue(host.mms.rows.isEmpty());
    }

    @Test
    public void aRefusedRequestInsistsThenAsksAgainOrCloses() throws Exception {
        writeMsg();

        // Taps: Import all, OK on the notice, refuse the role, OK on the repeated notice, refuse
        // again, then Cancel, which closes the app.
        String run = run("Import all", "OK", "refuse", "OK", "refuse", "Cancel");

        // split().length - 1 counts occurrences; it stays correct here because the phrase is never
        // at the very end of the transcript.
        assertEquals(2, run.split("can't be written into the phone unless this app is the default SMS app").length - 1);
        assertEquals(2, run.split("request: make com.belrora").length - 1);
        assertTrue(run, run.endsWith("the app closed\n"));
        assertTrue(host.sms().isEmpty());
    }

    @Test
    public void vmsgIsImportedIntoTheSmsStore() throws Exception {
        // Quoted-printable "=20" must come out as a space; SENDBOX must give type=2.
        write(folder.getRoot(), "sms.vmsg", vmsg("INBOX", "+111", "2012/12/14 23:06:40", "Hello=20you")
                + vmsg("SENDBOX", "+222", "2012/12/15 10:00:00", "Bye"));

        run();

        assertEquals(2, host.sms().size());
        assertTrue(host.sms().toString(), host.sms().toString().contains("address=+111 body=Hello you date="));
        assertTrue(host.sms().toString(), host.sms().toString().contains("address=+222 body=Bye date=") && host.sms().toString().contains("read=1 type=2"));
    }

    @Test
    public void pduFolderIsImportedIntoTheMmsStore() throws Exception {
        File dir = new File(folder.getRoot(), "mms");
        // One PDU addressed to two numbers, with a text part and a JPEG part; the records file
        // names it, so it is imported.
        write(dir, "1.pdu", pdu(new String[]{"+111", "+222"}, "text.txt", "Hi MMS".getBytes(), "pic.jpg", new byte[]{1, 2, 3}));
        write(dir, "mms_backup.xml", records("1.pdu"));

        run();

        // One message row, one address row per number, and parts carrying the text and image/jpeg.
        assertEquals(1, mms("").size());
        assertEquals(2, mms("addr").size());
        assertTrue(mms("part").toString(), mms("part").toString().contains("text=Hi MMS"));
        assertTrue(mms("part").toString(), mms("part").toString().contains("ct=image/jpeg"));
        assertTrue(mms("").get(0), mms("").get(0).contains("msg_box=2") && mms("").get(0).contains("date=1355526400"));
    }
}
