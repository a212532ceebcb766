/*
 * Drives an activity on Robolectric the way a person would. The constructor sets up storage, free
 * space, the default SMS app, a paused background executor and the MMS provider. run then calls
 * step in a loop until the activity finishes or step finds nothing to answer. Each step first lets
 * main-thread and background work settle, then answers one thing, in a fixed order: a started
 * activity, the newest unanswered dialog, the number list, or a menu item named by the next tap.
 * Taps are used from the front of a queue, and every line goes through say into the transcript
 * that run returns.
 */
package com.belrora.leonardocezary.smsimporter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.Editable;
import android.text.TextWatcher;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrora.leonardocezary.smsimporter.pro.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone that the app runs on here, on Robolectric: a folder as its external storage, free space
 * reported for it, a default SMS app, and a person who answers each dialog from a list of taps.
 * Every step is printed; the end prints the files that the app wrote and the rows it put into the
 * SMS and MMS store (Robolectric's content resolver, which records them).
 */
public class Host {
    /** The phone's own SMS app, the default one before the app asks for the role. */
    public static final String PHONE_SMS_APP = "com.android.messaging";

    private final StringBuilder transcript = new StringBuilder();
    private final PrintStream echo;
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * This is a copy of the taps, used from the front by the answering methods, and peek leaves a
     * tap in place when it doesn't fit.
     */
    private final LinkedList<String> taps;
    /**
     * The set compares by identity, so each dialog object is answered once, even while it is still
     * the latest dialog and still showing.
     */
    private final Set<Dialog> answered = Collections.newSetFromMap(new IdentityHashMap<Dialog, Boolean>());
    private final File storage;
    private Activity activity;
    private int toastsSeen;
    /**
     * This is set after the first listing, so the number list prints once per run however many
     * taps it takes.
     */
    private boolean numbersShown;
    /** The phone's MMS store. */
    public final MmsStore mms;

    public Host(File storage, long freeMb, List<String> taps, PrintStream echo) {
        this.storage = storage;
        this.taps = new LinkedList<>(taps);
        this.echo = echo;
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // A negative freeMb means the folder's real usable space. Otherwise megabytes become bytes
        // (1 gives 1048576), which are divided by the shadow's block size and capped at
        // Integer.MAX_VALUE to fit the int block count.
        long free = freeMb >= 0 ? freeMb * 1024 * 1024 : storage.getUsableSpace();
        int blocks = (int) Math.min(Integer.MAX_VALUE, free / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(PHONE_SMS_APP);
        // AsyncTask work goes to this paused executor, so it runs only when settle calls runAll,
        // on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(background);
        mms = Robolectric.setupContentProvider(MmsStore.class, "mms");
    }

    /** Starts the screen, answers until it ends or nothing is left to answer, and prints the results. */
    public String run(Class<? extends Activity> screen) throws Exception {
        // Files are compared by length before and after the run, so a file counts as written only
        // when it is new or its size changed.
        Map<String, Long> before = files();
        say("start " + screen.getSimpleName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
        activity = controller.get();
        ((TextView) activity.findViewById(R.id.item)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            public void afterTextChanged(Editable text) {
                say("status: " + text);
            }
        });
        // The remaining lifecycle steps run in the order Android calls them. The status listener
        // was added after create and before these steps, so status text set from start onward is
        // printed.
        controller.start().postCreate(null).resume().visible();
        // step returns false when nothing is left to answer or a tap matches nothing, and that
        // ends the loop with the app waiting.
        while (!activity.isFinishing() && step()) {
            // each step answers one thing the app asked
        }
        say(activity.isFinishing() ? "the app closed" : "the app waits");
        Map<String, Long> after = files();
        for (Map.Entry<String, Long> file : after.entrySet()) {
            if (!file.getValue().equals(before.get(file.getKey()))) {
                say("file " + file.getKey() + " (" + file.getValue() + " bytes)");
                // Only .xml and .html files are printed in full, and any other file is listed by
                // its size.
                if (file.getKey().endsWith(".xml") || file.getKey().endsWith(".html")) {
                    say(new String(Files.readAllBytes(new File(storage, file.getKey()).toPath()), StandardCharsets.UTF_8));
                }
            }
        }
        for (ContentValues row : sms()) {
            say("store content://sms " + row);
        }
        // The MMS rows are read under the map's own lock, which keeps out any writer that takes
        // the same lock.
        synchronized (mms.rows) {
            for (Map.Entry<Uri, ContentValues> row : mms.rows.entrySet()) {
                byte[] data = mms.data(row.getKey());
                say("store " + row.getKey() + " " + row.getValue() + (data != null ? " data=" + data.length + " bytes" : ""));
            }
        }
        return transcript.toString();
    }

    /** The rows that the app put into the phone's SMS store, in order. */
    public List<ContentValues> sms() {
        List<ContentValues> rows = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's resolver records each insert, and this keeps those whose URI authority is
        // sms, as with Telephony.Sms.CONTENT_URI, in insert order.
        for (ShadowContentResolver.InsertStatement row : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if ("sms".equals(row.getUri().getAuthority())) {
                rows.add(row.getContentValues());
            }
        }
        return rows;
    }

    /** Lets the app's main thread and its background work run until both are idle. */
    private void settle() {
        do {
            // Background work can post results to the main thread, and those can start more
            // background work, so the loop repeats until runAll finds nothing left and the main
            // looper is idle.
            ShadowLooper.idleMainLooper();
        } while (background.runAll() > 0 || !shadowOf(activity.getMainLooper()).isIdle());
    }

    private boolean step() throws Exception {
        settle();
        // The count of toasts seen makes each toast print once, but only the latest text is read,
        // so two toasts in one step print as one.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity shadow = shadowOf(activity);
        // The order of the checks sets priority: a started activity comes before any dialog, a
        // dialog before the number list, and menu taps come last.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        if (started != null) {
            return answerStarted(started);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // add returns false for a dialog that was already answered, so a dialog that stays showing
        // is not answered twice.
        if (dialog instanceof AlertDialog && dialog.isShowing() && answered.add(dialog)) {
            return answerDialog((AlertDialog) dialog);
        }
        Button importButton = (Button) activity.findViewById(R.id.importSelected);
        ListView numbers = (ListView) activity.findViewById(R.id.my_list);
        if (importButton.getVisibility() == View.VISIBLE && numbers.getAdapter() != null) {
            return answerNumbers(numbers, importButton);
        }
        // A menu item is tried only while a tap is left, and a tap that names no menu item ends
        // the run without being used up.
        return !taps.isEmpty() && menu(taps.peek());
    }

    private boolean answerStarted(ShadowActivity.IntentForResult started) throws Exception {
        Intent intent = started.intent;
        if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(intent.getAction())) {
            String asked = intent.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME);
            say("request: make " + asked + " the default SMS app");
            // A refuse or grant tap is used up only when it is next in the queue. If any other tap
            // is next, the request is granted and that tap stays for later.
            boolean refuse = "refuse".equals(taps.peek());
            if (refuse || "grant".equals(taps.peek())) {
                taps.poll();
            }
            if (refuse) {
                say("  refused");
            } else {
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(asked);
                say("  granted");
            }
            // On grant, the default package was switched first and the activity gets RESULT_OK. On
            // refusal it gets RESULT_CANCELED and the default stays as it was.
            shadowOf(activity).receiveResult(intent, refuse ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
            return true;
        }
        // Any other started screen is built from the class named in its intent, then set up,
        // printed and finished, and the app gets RESULT_CANCELED for it.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        say("screen: " + screen.getTitle());
        printTexts(screen.findViewById(android.R.id.content));
        screen.finish();
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        return true;
    }

    /**
     * Walks the view tree depth first and prints each TextView's text. A Button is a TextView, so
     * its label is printed too.
     */
    private void printTexts(View view) {
        if (view instanceof TextView) {
            say("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private boolean answerDialog(AlertDialog dialog) {
        // The title view comes from the appcompat alert layout, and a hidden title prints as an
        // empty dialog line.
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        say("dialog: " + (title != null && title.getVisibility() == View.VISIBLE ? title.getText() : ""));
        if (message != null && message.getVisibility() == View.VISIBLE) {
            say("  " + message.getText());
        }
        ListView list = dialog.getListView();
        ListAdapter items = list != null ? list.getAdapter() : null;
        for (int i = 0; items != null && i < items.getCount(); i++) {
            say("  [" + i + "] " + items.getItem(i));
        }
        Map<String, Button> buttons = new HashMap<>();
        List<String> names = new ArrayList<>();
        // Buttons are listed in the order positive, negative, neutral, so when the positive button
        // shows, its name comes first.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                names.add(button.getText().toString());
                buttons.put(button.getText().toString(), button);
            }
        }
        if (!names.isEmpty()) {
            say("  buttons: " + names);
        }
        // With no taps left, the first visible button is pressed, or item 0 when the dialog has no
        // buttons. A tap that is polled is used up even when it matches nothing.
        String tap = taps.isEmpty() ? (names.isEmpty() ? "0" : names.get(0)) : taps.poll();
        say("  tap: " + tap);
        if (buttons.containsKey(tap)) {
            buttons.get(tap).performClick();
            return true;
        }
        for (int i = 0; items != null && i < items.getCount(); i++) {
            // A tap picks an item either by its index or by the item's text, so both "0" and "SMS
            // - two.vmsg" work.
            if (tap.equals(String.valueOf(i)) || tap.equals(String.valueOf(items.getItem(i)))) {
                list.performItemClick(null, i, items.getItemId(i));
                return true;
            }
        }
        // Returning false here ends the run loop.
        say("  no such answer");
        return false;
    }

    private boolean answerNumbers(ListView numbers, Button importButton) {
        ListAdapter adapter = numbers.getAdapter();
        if (!numbersShown) {
            numbersShown = true;
            say("numbers:");
            for (int i = 0; i < adapter.getCount(); i++) {
                // Each row's view is made afresh by the adapter rather than read from the list on
                // screen.
                CheckBox row = (CheckBox) adapter.getView(i, null, numbers).findViewById(R.id.checkBox);
                say("  [" + (row.isChecked() ? "x" : " ") + "] " + row.getText());
            }
            say("  button: " + importButton.getText() + (importButton.isEnabled() ? "" : " (off)"));
        }
        // With no taps left, the list stays as it is and the run ends with the app waiting.
        if (taps.isEmpty()) {
            return false;
        }
        String tap = taps.poll();
        say("  tap: " + tap);
        if (tap.equals(importButton.getText().toString())) {
            // Tapping the import button while it is off is printed and counts as answered, so the
            // loop moves on to the next tap.
            if (!importButton.isEnabled()) {
                say("  the button is off");
                return true;
            }
            return importButton.performClick();
        }
        // Any other tap names a row by its checkbox text, and clicking that box toggles it.
        for (int i = 0; i < adapter.getCount(); i++) {
            CheckBox row = (CheckBox) adapter.getView(i, null, numbers).findViewById(R.id.checkBox);
            if (tap.equals(row.getText().toString())) {
                row.performClick();
                return true;
            }
        }
        say("  no such number");
        return false;
    }

    private boolean menu(String tap) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (tap.equals(String.valueOf(item.getTitle()))) {
                // The tap is used up only once it matches a menu title.
                taps.poll();
                say("menu: " + tap);
                return menu.performIdentifierAction(item.getItemId(), 0);
            }
        }
        return false;
    }

    private Map<String, Long> files() {
        // TreeMap keeps the paths sorted, so files print in the same order on every run.
        Map<String, Long> found = new java.util.TreeMap<>();
        collect(storage, "", found);
        return found;
    }

    private static void collect(File dir, String path, Map<String, Long> found) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            // Paths are relative to storage, with / between folders, as in "mms/1.pdu".
            String name = path + children[i].getName();
            if (children[i].isDirectory()) {
                collect(children[i], name + "/", found);
            } else {
                found.put(name, children[i].length());
            }
        }
    }

    private void say(String line) {
        transcript.append(line).append('\n');
        if (echo != null) {
            echo.println(line);
        }
    }
}
