/*
 * Runs both activities through Host on backups built to trigger every optional notice, then
 * matches the summary text exactly, fixing both its wording and its paragraph order. The shared
 * backup holds four vmsg entries. Two have no number and so fall under "Unknown". Two have bodies
 * whose "=" is not followed by two hex digits, which makes them unreadable as quoted-printable.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import com.belrora.leonardocezary.smsimporter.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static com.belrora.leonardocezary.smsimporter.Backups.pdu;
import static com.belrora.leonardocezary.smsimporter.Backups.records;
import static com.belrora.leonardocezary.smsimporter.Backups.vmsg;
import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertTrue;

/** The wording and order of the question and the summary in both activities. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Same Host setup as the import tests: -1 free space, no console, and the taps answer the
     * prompts in order.
     */
    private String run(Class<? extends android.app.Activity> screen, String... taps) throws Exception {
        return new Host(folder.getRoot(), -1, Arrays.asList(taps), null).run(screen);
    }

    /**
     * Two of each kind, so every count is 2 and the plural wording is exercised.
     */
    private void twoInvalidAndTwoUnknown() throws Exception {
        write(folder.getRoot(), "a.vmsg", vmsg("INBOX", "", "2012/12/14 23:06:40", "one") + vmsg("INBOX", "+1", "2012/12/14 23:06:41", "=ZZ")
                + vmsg("INBOX", "", "2012/12/14 23:06:42", "two") + vmsg("INBOX", "+2", "2012/12/14 23:06:43", "=YY"));
    }

    @Test
    public void convertSummaryCountsInPluralAfterTheInvalidNotice() throws Exception {
        twoInvalidAndTwoUnknown();

        String run = run(ConvertActivity.class);

        // The unreadable-messages notice comes before the summary, which then says the unreadable
        // ones were left out.
        assertTrue(run, run.contains("  2 messages could not be read. Import the valid messages"));
        assertTrue(run, run.contains("  Your valid messages were restored successfully; the ones that could not be read were left out."
                + "\n\nThere were 2 message(s) without a phone number: they are listed under \"Unknown\".\n\nYour converted backup file is called: "));
    }

    @Test
    public void theRemainingPduNoticeComesFirstAndCountsInPlural() throws Exception {
        File dir = new File(folder.getRoot(), "mms");
        write(dir, "1.pdu", pdu(new String[]{"+1"}, "t.txt", "a".getBytes()));
        write(dir, "2.pdu", pdu(new String[]{"+2"}, "t.txt", "b".getBytes()));
        write(dir, "3.pdu", pdu(new String[]{"+3"}, "t.txt", "c".getBytes()));
        // Three PDUs but a records file naming only 1.pdu, so two have no record.
        write(dir, "r.xml", records("1.pdu"));

        String run = run(ConvertActivity.class);

        // This notice must be the first paragraph shown, ahead of the summary.
        assertTrue(run, run.contains("  2 .pdu files have no record in the .xml file. Import the remaining MMS"));
        assertTrue(run, run.contains("  Your MMS were restored successfully; the .pdu files with no record were left out.\n\nYour converted"));
    }

    @Test
    public void keepingTheRoleGivesTheSummaryThenTheReminders() throws Exception {
        twoInvalidAndTwoUnknown();

        // Taps: Import all, OK, grant the role, then refuse to hand it back. Keeping the role puts
        // the "still your default SMS app" paragraph between the summary and the Unknown count.
        String run = run(ImportActivity.class, "Import all", "OK", "grant", "refuse");

        assertTrue(run, run.contains("  Your valid messages were restored successfully; the ones that could not be read were left out."
                + "\n\nThis app is still your default SMS app: set your usual SMS app back as the default in the phone's settings."
                + "\n\nThere were 2 message(s) without a phone number: they are listed under \"Unknown\"."
                + "\n\nDon't uninstall this app before your usual SMS app is the default SMS app again.\n"));
    }

    @Test
    public void handingTheRoleBackGivesTheSummaryThenTheReminder() throws Exception {
        twoInvalidAndTwoUnknown();

        // With no taps the role is handed back, so only the Unknown count and the uninstall
        // reminder follow the summary.
        String run = run(ImportActivity.class);

        assertTrue(run, run.contains("  Your valid messages were restored successfully; the ones that could not be read were left out."
                + "\n\nThere were 2 message(s) without a phone number: they are listed under \"Unknown\"."
                + "\n\nDon't uninstall this app before your usual SMS app is the default SMS app again.\n"));
    }
}
