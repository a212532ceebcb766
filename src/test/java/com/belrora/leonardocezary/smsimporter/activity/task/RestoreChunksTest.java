/*
 * Builds a .msg backup of more plain messages than the machine has processors, plus one attachment
 * message, and runs ImportActivity through Host. The check then reads back what the restore wrote.
 * Every plain body must appear exactly once in host.sms(), and the MMS store must hold three rows.
 * The "Restoring: N% done" lines in the run's output must rise strictly and end at 100.
 */
package com.belrora.leonardocezary.smsimporter.activity.task;

import com.belrora.leonardocezary.smsimporter.Host;
import com.belrora.leonardocezary.smsimporter.activity.ImportActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belrora.leonardocezary.smsimporter.Backups.attachment;
import static com.belrora.leonardocezary.smsimporter.Backups.message;
import static com.belrora.leonardocezary.smsimporter.Backups.msg;
import static com.belrora.leonardocezary.smsimporter.Backups.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The restore split into chunks, one worker each on TaskManager's pool, and its progress. */
@RunWith(RobolectricTestRunner.class)
public class RestoreChunksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void everyMessageIsWrittenOnceAndProgressRisesTo100() throws Exception {
        // more messages than processors, so the restore is split into several chunks
        int count = Runtime.getRuntime().availableProcessors() * 2 + 3;
        String[] messages = new String[count];
        for (int i = 0; i < count - 1; i++) {
            // Each message gets its own number and a date 10000000 above the previous one, so no
            // two rows are alike.
            messages[i] = message(true, "m" + i, 130000000000000000L + i * 10000000L, "+" + i);
        }
        // The last slot is the only attachment message, so it is left out of the expected plain
        // bodies below.
        messages[count - 1] = attachment("+mms", "image/gif", "R0lG", 130000000000000000L);
        write(folder.getRoot(), "backup.msg", msg(messages));
        Host host = new Host(folder.getRoot(), -1, Collections.<String>emptyList(), null);

        String run = host.run(ImportActivity.class);

        List<String> bodies = new ArrayList<>();
        for (android.content.ContentValues row : host.sms()) {
            bodies.add(row.getAsString("body"));
        }
        // Both lists are sorted, so the check ignores the order in which the chunks' rows arrive.
        Collections.sort(bodies);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < count - 1; i++) {
            expected.add("m" + i);
        }
        Collections.sort(expected);
        assertEquals(expected, bodies);
        // host.mms keeps one row for each insert, so the single attachment message must account
        // for exactly three inserts.
        assertEquals(3, host.mms.rows.size());
        Matcher progress = Pattern.compile("status: Restoring: (\\d+)% done").matcher(run);
        int last = -1;
        while (progress.find()) {
            int percent = Integer.parseInt(progress.group(1));
            // Strictly greater, so a repeated percentage fails as well as a falling one.
            assertTrue(run, percent > last);
            last = percent;
        }
        // If no progress line matched, last stays -1 and this fails.
        assertEquals(100, last);
    }
}
