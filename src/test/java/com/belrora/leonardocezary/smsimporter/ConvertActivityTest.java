package com.belrora.leonardocezary.smsimporter;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConvertActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final String CONVERTED = "Convert SMS from Windows Phone PRO/Android Converted Backup(s)/";

    /** A .msg message: to (outgoing) or from (incoming) one number; ticks are 100 ns since 1601. */
    static String message(boolean incoming, String number, String body, long ticks) {
        return "<Message><Recepients>" + (incoming ? "" : "<string>" + number + "</string>") + "</Recepients>"
                + "<Body>" + body + "</Body><IsIncoming>" + incoming + "</IsIncoming><IsRead>true</IsRead>"
                + "<Attachments /><LocalTimestamp>" + ticks + "</LocalTimestamp>"
                + "<Sender>" + (incoming ? number : "") + "</Sender></Message>";
    }

    static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String only(File dir) throws Exception {
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void importAllWritesTheMessagesIntoAnAndroidXmlBackup() throws Exception {
        File storage = folder.getRoot();
        write(storage, "backup.msg", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ArrayOfMessage>"
                + message(true, "+111", "Hi", 130000000000000000L)
                + message(false, "+111", "Hello", 130000000010000000L)
                + message(true, "+222", "Bye", 130000000020000000L) + "</ArrayOfMessage>");

        String run = new Host(storage, -1, Collections.<String>emptyList(), null).run(ConvertActivity.class);

        assertTrue(run, run.contains("Import all"));
        String xml = only(new File(storage, CONVERTED + "SMS Converted Backup(s)"));
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<smses count=\"3\"") && xml.endsWith("</smses>"));
        assertEquals(3, xml.split("<sms ").length - 1);
        // 130000000000000000 ticks since 1601 is 1355526400000 ms since 1970
        assertTrue(xml, xml.contains("date=\"1355526400000\" address=\"+111\""));
        assertTrue(xml, xml.contains("address=\"+222\""));
        assertTrue(xml, xml.contains("type=\"2\""));
        // bodies are written as character references: "Bye"
        assertTrue(xml, xml.contains("body=\"&#66;&#121;&#101;\""));
        assertTrue(run, run.contains("Your converted backup file is called"));
    }
}
