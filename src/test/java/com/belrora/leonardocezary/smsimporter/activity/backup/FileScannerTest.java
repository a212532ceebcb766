/*
 * Points external storage at a temporary folder, lays out backups and decoys, scans, then compares
 * each relative path with its label. It checks which files count as backups and how each one is
 * labelled.
 */
package com.belrora.leonardocezary.smsimporter.activity.backup;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertEquals;

/** FileScanner finding backups on the storage, each with its label. */
@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eachFoundBackupHasItsOwnLabel() throws Exception {
        File storage = folder.getRoot();
        // The scanner walks external storage, so this redirect is what lets it see the test files.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // An empty ArrayOfMessage is labelled MMS, one with a Message is labelled SMS, and an
        // empty file is labelled EMPTY.
        write(storage, "a.msg", "<ArrayOfMessage />");
        write(storage, "b.msg", "<ArrayOfMessage><Message><Body>&#xC;</Body></Message></ArrayOfMessage>");
        write(storage, "e.msg", "");
        // Ends in .txt, so it must not be found.
        write(storage, "notes.msg.txt", "not a backup");
        write(storage, "deep/c.vmsg", "BEGIN:VMSG");
        // A folder holding both a .pdu and an .xml is listed once, as the folder; lone/ has no
        // .xml, so it is absent.
        write(storage, "mms/1.pdu", "pdu");
        write(storage, "mms/r.xml", "<records />");
        write(storage, "lone/1.pdu", "pdu");
        FileScanner scanner = new FileScanner(Robolectric.buildActivity(Activity.class).get(), true);

        scanner.scan();

        List<File> files = scanner.getFoundFiles();
        CharSequence[] labels = scanner.getLabels();
        // Files and labels are parallel arrays matched by index.
        assertEquals(files.size(), labels.length);
        Map<String, String> found = new TreeMap<>();
        for (int i = 0; i < files.size(); i++) {
            // A TreeMap keyed by relative path makes the expected string independent of scan
            // order.
            found.put(storage.toPath().relativize(files.get(i).toPath()).toString(), labels[i].toString());
        }
        assertEquals("{a.msg=MMS - a.msg, b.msg=SMS - b.msg, deep/c.vmsg=SMS - c.vmsg, e.msg=EMPTY - e.msg, mms=mms (MMS folder)}",
                found.toString());
    }
}
