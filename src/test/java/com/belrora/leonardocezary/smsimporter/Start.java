package com.belrora.leonardocezary.smsimporter;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: runs the app on Host with the folder -Ddir as the phone's storage, answering from
 * -Dtaps (comma separated), with -Dfree MB free if given, on -Dscreen (ConvertActivity unless
 * ImportActivity is named). The app's own log goes to target/logcat.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("dir");
        if (storage == null) {
            throw new IllegalArgumentException("name the folder that is the phone's storage: -Ddir=/path/to/folder");
        }
        File dir = new File(storage).getAbsoluteFile();
        String tapList = System.getProperty("taps", "");
        List<String> taps = tapList.isEmpty() ? new ArrayList<String>() : Arrays.asList(tapList.split(","));
        Class<? extends Activity> screen = Class.forName("com.belrora.leonardocezary.smsimporter.activity."
                + System.getProperty("screen", "ConvertActivity")).asSubclass(Activity.class);

        PrintStream console = System.out;
        PrintStream logcat = new PrintStream(new FileOutputStream("target/logcat.txt"), true);
        System.setOut(logcat);
        System.setErr(logcat);
        try {
            new Host(dir, Long.getLong("free", -1), taps, console).run(screen);
        } finally {
            System.setOut(console);
            logcat.close();
        }
    }
}
