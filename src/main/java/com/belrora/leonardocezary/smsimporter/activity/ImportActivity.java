/*
 * Runs the whole import screen: a background search finds backup files, the chosen file or folder
 * is parsed into a staging SQLite database, the user confirms or picks phone numbers, and a
 * restore writes the staged messages through parallel workers. The three AsyncTasks run in that
 * order, and each is started from a UI-thread callback of the one before. They share the
 * activity's fields: the readers, the PhoneNumber-to-id map, the invalid and unknown counts, and
 * backupFile. On KitKat and later the restore sits between two default-SMS-app requests, whose
 * answers come back to onActivityResult and are told apart by two request codes. The closing
 * summary dialogs finish the activity, and most of them delete the staging database first.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.parser.SmsXmlHandler;
import com.belrora.leonardocezary.smsimporter.parser.EmlFileParser;
import com.belrora.leonardocezary.smsimporter.parser.MmsFileImporter;
import com.belrora.leonardocezary.smsimporter.parser.RecordsXmlParser;
import com.belrora.leonardocezary.smsimporter.backup.writer.html.ExportWriter;
import com.belrora.leonardocezary.smsimporter.activity.adapter.ImportListAdapter;
import com.belrora.leonardocezary.smsimporter.activity.task.ProgressHandler;
import com.belrora.leonardocezary.smsimporter.activity.task.ProgressListener;
import com.belrora.leonardocezary.smsimporter.activity.task.TaskManager;
import com.belrora.leonardocezary.smsimporter.activity.task.RestoreWorker;
import com.belrora.leonardocezary.smsimporter.activity.backup.FileScanner;
import com.belrora.leonardocezary.smsimporter.activity.backup.BackupStorage;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;
import com.belrora.leonardocezary.smsimporter.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ImportActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private TextView statusText;

    /**
     * Staging database that every reader writes into and RestoreTask reads back. onCreate deletes
     * it before this helper is created.
     */
    private SmsBackupDbHelper database;
    private String databaseName;

    private ImportListAdapter adapter;
    private Button importButton;
    private Resources resources;
    private ListView list;

    private ExportWriter backupWriter;

    /**
     * Maps each PhoneNumber found in the backup to the id of its entry in the staging database.
     * The import button's loop deletes by these ids for unticked numbers. It is set in
     * onImportFinished and set to null again by clearState.
     */
    private Map<PhoneNumber, Integer> itemIds;
    private List<PhoneNumber> items;

    private BackupStorage storageHelper;
    private FileScanner backupFinder;

    private MmsFileImporter directoryImporter;
    private SmsXmlHandler msgReader;
    private EmlFileParser vmsgReader;

    /**
     * Set by FileImportTask to record which reader ran: isBackupFolder for a folder of .pdu files,
     * isVmsg for a .vmsg file, and neither for a .msg file. hasMms chooses the MMS or SMS prefix
     * of the HTML export name.
     */
    private boolean isBackupFolder, isVmsg, hasMms;

    /**
     * Counts that the question and summary texts read. invalidCount is filled only on the .vmsg
     * path, invalidPduCount only on the other paths, and unknownNumbers from whichever reader ran.
     */
    private int invalidCount, invalidPduCount, unknownNumbers;
    private File backupFile;

    /**
     * Set in onCreate. It chooses the app name used as the dialog title, and whether an HTML
     * export file is created and offered to the user.
     */
    boolean isPro;
    private String appName;

    /**
     * Request codes that let onActivityResult tell the ask-to-become-default answer from the
     * ask-to-restore-previous-default answer.
     */
    private final int requestDefaultSmsCode = 1001;
    private final int requestSettingsCode = 1002;
    /**
     * Default SMS package saved just before this app asks to become the default, so
     * showRestoreResult can ask to hand the role back to it.
     */
    private String previousSmsPackage = null;
    /**
     * Compared with the current default SMS package to decide whether the app must first ask to
     * become the default before restoring.
     */
    private final String appPackage = "com.belrora.exampledev.smsimporter";

    /**
     * Shows a one-button dialog that a tap outside cannot close. The caller's listener decides
     * what the button does, and the cancel listener leaves the screen. Any exception while
     * building or showing it is printed and swallowed, so no dialog appears and the flow stops
     * there.
     */
    private void showMessageDialog(final String title, final String message, final String buttonText, final DialogInterface.OnClickListener listener) {
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(title);
            ad.setMessage(message);
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);

            ad.setButton(AlertDialog.BUTTON_NEUTRAL, buttonText, listener);
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //Die when user presses back button
                    onBackPressed();
                }
            });
            ad.show();
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * The flag chooses what OK does: false calls requestDefaultSms, and true goes straight to
     * showRestoreResult. Both callers pass false, after finding that this app is not the default
     * SMS app.
     */
    private void showResultDialog(final String title, final String msg, final boolean requestDefaultSms) {
        try {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(title);
            ad.setMessage(msg);
            ad.setCanceledOnTouchOutside(false);
            ad.setCancelable(false);
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!requestDefaultSms)
                        requestDefaultSms();
                    else
                        showRestoreResult();
                }
            });
            ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //Die when user presses back button
                    onBackPressed();
                }
            });
            ad.show();
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * Two-button question whose single listener receives both buttons and must switch on which.
     * Cancelling it leaves the screen through onBackPressed, and exceptions are printed and
     * swallowed.
     */
    private void showConfirmDialog(String msg, String confirmBtn, String cancelBtn, DialogInterface.OnClickListener listener) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setPositiveButton(confirmBtn, listener);
            builder.setNegativeButton(cancelBtn, listener);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });
            AlertDialog ad = builder.create();
            ad.setCanceledOnTouchOutside(false);
            builder.setCancelable(false);
            builder.show();
        } catch (Exception e) { e.printStackTrace();}
    }

    /**
     * On KitKat and later the current default is saved first, then the system change dialog is
     * opened. Its answer returns in onActivityResult under requestDefaultSmsCode, where the
     * restore starts. Older platforms have no default-app request here, so the restore starts at
     * once.
     */
    private void requestDefaultSms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            previousSmsPackage = Telephony.Sms.getDefaultSmsPackage(this.getApplicationContext());
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, this.getApplicationContext().getPackageName());
            startActivityForResult(intent, requestDefaultSmsCode);
        } else {
            new RestoreTask().execute();
        }
    }

    /**
     * The restore has ended: the readers and the list of numbers are dropped. The counts stay, since
     * the summary still reads them.
     */
    private void clearState() {
        directoryImporter = null;
        msgReader = null;
        vmsgReader = null;
        itemIds = null;
        items = null;
        adapter.setNumbers(new ArrayList<PhoneNumber>());
    }

    /**
     * Runs once the restore has finished. On KitKat and later it only asks the system to hand the
     * default back to previousSmsPackage, and the summary is built in onActivityResult under
     * requestSettingsCode. Older platforms build the summary here.
     */
    private void showRestoreResult() {
        clearState();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  //After the restore is done, set it back as default (if it was the case)
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, previousSmsPackage);
            startActivityForResult(intent, requestSettingsCode);
        } else {
            String importResultMessage = "";

            // Message precedence is the remaining-PDU text first, then the invalid-message text,
            // then plain success. Example: invalidPduCount 2 and invalidCount 5 give only the
            // remaining-PDU text.
            if (invalidPduCount > 0) importResultMessage = resources.getString(R.string.restore_successfully_remaining_pdu);
            if (importResultMessage.isEmpty()) importResultMessage = invalidCount > 0 ? resources.getString(R.string.restore_successfully_with_invalid) : resources.getString(R.string.restore_successfully);

            importResultMessage += resources.getString(R.string.dont_uninstall_reminder);

            // When isPro is false, the user is asked about the HTML export. Yes keeps it and
            // appends the export path, and No deletes the HTML files. On either branch, the final
            // OK drops the staging database and finishes.
            if (!isPro) {

                final String finalImportResultMessage = importResultMessage;
                showConfirmDialog(getResources().getString(R.string.export_dialog), "Yes", "No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                String pathMessage = resources.getString(R.string.export_path);
                                showMessageDialog(appName, finalImportResultMessage + pathMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getApplicationContext().deleteDatabase(databaseName);
                                        finish();
                                    }
                                });
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                dialog.dismiss();
                                showMessageDialog(appName, finalImportResultMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        storageHelper.deleteHtmlFiles();
                                        getApplicationContext().deleteDatabase(databaseName);
                                        finish();
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
            }
            else{
                // Finishes without touching the staging database or the HTML files.
                showMessageDialog(appName, importResultMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Answer to the become-default request. A refusal brings up a dialog whose positive button
        // asks again and whose negative button closes the task's activities with finishAffinity.
        if (requestCode == requestDefaultSmsCode) {
            // The user accepted this app as the default SMS app.
            if (resultCode == RESULT_OK) {
                new RestoreTask().execute();
            }
            else {
                showConfirmDialog(resources.getString(R.string.insist_to_set_as_default), resources.getString(R.string.ok), resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                requestDefaultSms();
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // finishAffinity ends this activity and the activities below it in
                                // the same task, so the app closes instead of returning to an
                                // earlier screen.
                                finishAffinity();
                            }
                        }
                    }
                });
            }
        }
        else if (requestCode == requestSettingsCode) {
            // Answer to the give-back-default request that showRestoreResult opened. The summary
            // follows the same precedence as the older-platform one, and adds unknown-number text
            // and, when needed, a set-back reminder.
            String importResultMessage = "";

            if (invalidPduCount > 0) importResultMessage = resources.getString(R.string.restore_successfully_remaining_pdu);

            String unknownNumbersMsg = "", uninstallReminder;
            // Example: unknownNumbers 1 gives the singular string, then " 1 ", then the second
            // unknown-numbers string, while 3 uses the plural string instead. Zero leaves the text
            // empty.
            if(unknownNumbers > 0) unknownNumbersMsg = (unknownNumbers < 2 ? resources.getString(R.string.unknown_numbers_was) :
                    resources.getString(R.string.unknown_numbers_were)) + " " + unknownNumbers + " " + resources.getString(R.string.unknown_numbers2);

            if (importResultMessage.isEmpty()) importResultMessage = invalidCount > 0 ? resources.getString(R.string.restore_successfully_with_invalid) : resources.getString(R.string.restore_successfully);

            uninstallReminder = resources.getString(R.string.dont_uninstall_reminder);

            // RESULT_OK means the earlier default was given back, so no set-back reminder is
            // added.
            if (resultCode == RESULT_OK) {
                importResultMessage += unknownNumbersMsg + uninstallReminder;
            }
            else {
                // When the user keeps this app as the default, the summary also asks to set the
                // usual SMS app back.
                importResultMessage += "\n\n" + resources.getString(R.string.set_back_reminder) + unknownNumbersMsg + uninstallReminder;
            }

            // Same export question as on older platforms. Both answers delete the staging database
            // before finishing, and No also deletes the HTML files.
            if(!isPro) {

                final String finalImportResultMessage1 = importResultMessage;
                showConfirmDialog(getResources().getString(R.string.export_dialog), getResources().getString(R.string.yes), getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE: {
                                String pathMessage = resources.getString(R.string.export_path);
                                showMessageDialog(appName, finalImportResultMessage1 + pathMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        getApplicationContext().deleteDatabase(databaseName);
                                        finish();
                                    }
                                });
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                dialog.dismiss();
                                showMessageDialog(appName, finalImportResultMessage1, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        storageHelper.deleteHtmlFiles();
                                        getApplicationContext().deleteDatabase(databaseName);
                                        finish();
                                    }
                                });
                                break;
                            }
                        }
                    }
                });
            }
            else{
                // Unlike the older-platform isPro path, this one deletes the staging database
                // before finishing.
                showMessageDialog(appName, importResultMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        getApplicationContext().deleteDatabase(databaseName);
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Every dialog's cancel listener calls this method, so cancelling any dialog ends the
        // screen.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        resources =  getResources();

        isPro = true;

        appName = isPro ? resources.getString(R.string.app_name_pro) : resources.getString(R.string.app_name_default);

        progressBar = findViewById(R.id.barProgress);
        // Tints the indeterminate spinner with the primary color when the bar exists in the
        // layout.
        if (progressBar != null) progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN);
        statusText = findViewById(R.id.item);

        importButton = findViewById(R.id.importSelected);
        // The button stays hidden, disabled and dimmed until the user chooses to pick numbers. It
        // is also handed to ImportListAdapter below.
        importButton.setVisibility(View.INVISIBLE);
        importButton.setText(resources.getString(R.string.import_title));
        importButton.setEnabled(false);
        importButton.setAlpha(0.7f);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing if numbers have not yet been loaded into the adapter.
                if (adapter == null || adapter.getNumbers() == null) {
                    return;
                }

                // Detaching the adapter removes the list from view, so ticks cannot change after
                // the removal pass below.
                list.setAdapter(null);
                importButton.setVisibility(View.INVISIBLE);

                //Handle the case where some items where deselected
                SQLiteDatabase db = database.getDatabase();
                db.beginTransaction();

                // Deselected items are removed from the staging table before the restore, because
                // RestoreTask sizes its work from database.countBackups(). All removals commit
                // together in one transaction.
                for (Map.Entry<PhoneNumber, Integer> entry : itemIds.entrySet()) {
                    if (!entry.getKey().isSelected()) database.deletePhoneNumber(entry.getValue()); //If the checkbox is false, remove the item id from the database table
                }

                db.setTransactionSuccessful();
                db.endTransaction();

                // Same check as the import-all path. If this app is not the default, the dialog
                // leads to requestDefaultSms, and the restore starts from onActivityResult instead
                // of here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                    String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                    if(!appPackage.equals(defaultSmsPackage)){
                        showResultDialog(appName, resources.getString(R.string.set_as_default_notification), false);
                        return;
                    }
                    else {
                        new RestoreTask().execute();
                    }
                }
                else {
                    new RestoreTask().execute();
                }
            }
        });

        adapter = new ImportListAdapter(this, new ArrayList<PhoneNumber>(), importButton);
        list = findViewById(R.id.my_list);
        list.setAdapter(adapter);

        // The database is deleted before it is opened, so each start stages into an empty database
        // and no rows from an earlier run are restored.
        databaseName = "ImportDataFromWindowsPhone.db";

        getApplicationContext().deleteDatabase(databaseName);
        database = new SmsBackupDbHelper(getApplicationContext(), databaseName);

        storageHelper = new BackupStorage();

        //Go search for a backup
        new BackupSearchTask().execute();
    }

    /**
     * Splits the staged entries across RestoreWorker instances that the shared TaskManager runs,
     * and passes their progress to the UI. onPreExecute registers this task as the manager's
     * listener, so the manager can report through reportProgress and forwardMessage.
     */
    public class RestoreTask extends AsyncTask<Void, Integer, Void> implements ProgressListener {

        private TaskManager manager;
        /**
         * Bound to the main looper in onPreExecute, so messages passed to forwardMessage are
         * handled on the UI thread.
         */
        private ProgressHandler handler;
        /**
         * totalCount is filled in the background from database.countBackups().
         */
        private int lastProgress = -1, totalCount = 0;

        /**
         * Queues one worker with offset start, limit size and end maxProgress. Every worker shares
         * the activity's database and the manager, and none runs until runWorkers is called.
         */
        private void dispatchChunk(int start, int size, int maxProgress) {
            RestoreWorker worker = new RestoreWorker();
            worker.setDatabase(database);
            worker.setContext(getApplicationContext());
            worker.setEnd(maxProgress);
            worker.setOffset(start);
            worker.setLimit(size);
            worker.setManager(manager);
            manager.addWorker(worker);
        }

        protected Void restoreMessages(Void... voids) {
            try {
                //Get the available number of threads in the system
                int nThreads = Runtime.getRuntime().availableProcessors();
                //Get the numbers of entries in the database to be imported
                totalCount = database.countBackups();

                int start = 0, size;
                // Example: totalCount 3 with 4 processors gives one chunk with limit -1 and end 3.
                // An empty staging table, with totalCount 0, also takes this branch.
                if (totalCount <= nThreads) {
                    //A single chunk covers all entries
                    dispatchChunk(0, -1, totalCount);
                } else {
                    // Example: totalCount 10 with 3 processors gives size 3 and chunks starting at
                    // 0, 3, 6 and 9. Math.min cuts the last chunk to size 1, so there can be one
                    // more chunk than processors.
                    size = totalCount / nThreads;
                    while (start < totalCount) {
                        int maxProgress = Math.min(start + size, totalCount);
                        dispatchChunk(start, maxProgress - start, maxProgress);
                        start += size;
                    }
                }
                //Run the queued workers
                manager.runWorkers();
            } catch (Exception e) {
                // Failures are only printed, and the task still completes, so onPostExecute runs
                // either way.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Publishes only values higher than the last one published, so lower or repeated values
         * never move the shown figure back. Example: reports of 5, 3 and 7 publish 5 and then 7.
         */
        public void reportProgress(int progress) {
            if (progress > lastProgress) {
                publishProgress(progress);
                lastProgress = progress;
            }
        }

        @Override
        public void forwardMessage(Message message) {
            if (handler != null) handler.sendMessage(message);
        }

        /**
         * Runs on the UI thread once the background work returns. It hides the status line and
         * moves on to showRestoreResult.
         */
        protected void onRestoreFinished(Void result) {
            statusText.setVisibility(View.GONE);
            showRestoreResult();
        }

        /**
         * Shows the latest published value followed by a percent sign, between the two restore
         * strings.
         */
        protected void updateProgressText(Integer... values) {
            statusText.setText(resources.getString(R.string.restoring) + " " + values[0] + "% " + resources.getString(R.string.percentage_restored));
        }

        @Override
        protected Void doInBackground(Void... params) {
            return restoreMessages(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onRestoreFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // Created here, on the UI thread, before doInBackground starts. The manager is a
            // shared instance, so setting its listener here points it at this task.
            handler = new ProgressHandler(Looper.getMainLooper(), this);
            manager = TaskManager.getInstance();
            manager.setListener(this);
            statusText.setText(resources.getString(R.string.restore_progress_text));
            statusText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgressText(values);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // About and report-bug open their own screens. Request code 1 matches neither SMS code, so
        // onActivityResult ignores what those screens return.
        Intent intent;
        // Handle item selection
        if(item.getItemId() == R.id.action_about){
            intent = new Intent(this, AboutActivity.class);
        }
        else if(item.getItemId() == R.id.action_report_bug)
        {
            intent = new Intent(this, ReportActivity.class);
        }
        else return super.onOptionsItemSelected(item);

        startActivityForResult(intent, 1);
        return true;
    }


    /**
     * Parses the chosen backup into the staging database in the background. Then, on the UI
     * thread, it turns the readers' counts into either an error dialog or the import question.
     */
    public class FileImportTask extends AsyncTask<File, Integer, Void> {

        /**
         * unexpectedError marks any exception that escaped importFiles, parseFailed marks an XML
         * parser failure on a .msg file, and storageError holds the low-space text.
         * computeErrorMessage checks unexpectedError first, then storageError, and parseFailed
         * last.
         */
        private boolean unexpectedError, parseFailed;
        /**
         * Step codes that updateProgressText maps to status texts. This task is passed only to
         * SmsXmlHandler.parse.
         */
        private final int validatingStep = 1, readingStep = 2;
        private String dialogMessage, storageError = null;

        /**
         * Leaves dialogMessage null when the import may continue. It also copies invalidPduCount,
         * invalidCount and unknownNumbers from the readers into the activity, so it must run
         * before buildQuestionMessage reads them.
         */
        private void computeErrorMessage() {
            if (unexpectedError) {
                dialogMessage = resources.getString(R.string.unexpected_error);
                return;
            }
            else if (storageError != null) {
                dialogMessage = storageError;
            }
            else {
                if (!isVmsg) {
                    invalidPduCount = directoryImporter != null ? directoryImporter.getSkippedCount() : 0;
                    // Applies only when a folder was read and no .msg reader exists. Example: a
                    // folder with 4 .pdu files, all 4 skipped, gives the all-invalid-PDU message.
                    if(directoryImporter != null && msgReader == null && (directoryImporter.getFileCount() == invalidPduCount)) dialogMessage = resources.getString(R.string.all_pdu_invalid);
                    if (msgReader != null) unknownNumbers = msgReader.getUnknownCount();
                    // Neither reader exists when no file was given, or when a file is neither a
                    // folder nor named with .vmsg or .msg.
                    if (msgReader == null && directoryImporter == null) dialogMessage = resources.getString(R.string.msg_null_error);
                    else  if (dialogMessage == null && parseFailed) dialogMessage = resources.getString(R.string.msg_invalid);
                }
                else {
                    invalidCount = (vmsgReader != null) ? vmsgReader.getErrorCount() : 0;
                    if(vmsgReader != null) unknownNumbers = vmsgReader.getUnknownCount();
                    if(vmsgReader != null && msgReader == null && (vmsgReader.getMessageCount() == invalidCount)) dialogMessage = resources.getString(R.string.all_invalid);
                }
            }
        }

        /**
         * Replaces the plain import question when some entries were invalid. A count of 1 uses the
         * singular strings and a higher count the plural ones. The second chain runs after the
         * first and wins whenever it matches. Example: invalidCount 0 and invalidPduCount 3 give
         * the plural PDU text, and two zeros keep the plain question.
         */
        private void buildQuestionMessage() {
            if (invalidCount == 1)
                dialogMessage = invalidCount + " " + resources.getString(R.string.invalid_message) + resources.getString(R.string.import_valid_question);

            else if (invalidPduCount == 1)
                dialogMessage = invalidPduCount + " " + resources.getString(R.string.invalid_pdu_message) + resources.getString(R.string.import_remaining_pdu_question);

            if (invalidCount > 1)
                dialogMessage = invalidCount + " " + resources.getString(R.string.invalid_messages) + resources.getString(R.string.import_valid_question);

            else if (invalidPduCount > 1)
                dialogMessage = invalidPduCount + " " + resources.getString(R.string.invalid_pdu_messages) + resources.getString(R.string.import_remaining_pdu_question);
        }

        /**
         * All parsing runs inside one transaction on the staging database. Failures inside a
         * reader are swallowed, and whatever was staged still commits: a PDU error stops the file
         * loop, and a .msg parser error sets parseFailed.
         */
        protected Void importFiles(File... params) {
            try {
                if (params[0] != null) {
                    backupFile = params[0];

                    // Example: a 300 MB backup needs more than 600 MB free on external storage.
                    // Otherwise storageError is set and nothing is parsed.
                    float backupFileSize = storageHelper.getDirectorySize(backupFile) / (1024f * 1024f);  //Size in MB
                    float availableInternalMemory = storageHelper.getFreeSpaceMb(Environment.getExternalStorageDirectory());
                    //Require free space of twice the backup size
                    if ((backupFileSize * 2) >= availableInternalMemory)
                        storageError = resources.getString(R.string.not_enough_memory) + " " + (backupFileSize * 2) + " " + resources.getString(R.string.not_enough_memory_cont);

                    if (storageError == null) {
                        SQLiteDatabase db = database.getDatabase();
                        db.beginTransaction();

                        if (backupFile.isDirectory()) {
                            isBackupFolder = true;
                            directoryImporter = new MmsFileImporter(database);

                            // Only the first .xml file found is parsed and handed to the importer.
                            // This happens before the .pdu loop, so the importer already has it
                            // when the PDU files are imported.
                            RecordsXmlParser xmlFileParser = new RecordsXmlParser();
                            // listFiles returns null when the folder cannot be listed. The
                            // resulting exception reaches the outer catch, which ends the
                            // transaction, and is reported as an unexpected error.
                            File[] filesArray = backupFile.listFiles();
                            for (int i = 0; i < filesArray.length; i++) {
                                if (filesArray[i].getName().endsWith(".xml")) {
                                    xmlFileParser.parse(filesArray[i]);
                                    directoryImporter.setRecordParser(xmlFileParser);
                                    break;
                                }
                            }

                            // An exception from any .pdu file ends this loop but not the import.
                            // Files already staged stay, and the transaction below still commits.
                            try {
                                for (int i = 0; i < filesArray.length; i++) {
                                    if (filesArray[i].getName().endsWith(".pdu")) {
                                        directoryImporter.importFile(filesArray[i]);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (backupFile.getName().endsWith(".vmsg")) {
                            isVmsg = true;
                            vmsgReader = new EmlFileParser();
                            // This call has no local catch. Any exception it throws reaches the
                            // outer catch and is counted as unexpected.
                            vmsgReader.parse(backupFile, database);
                        } else if (backupFile.getName().endsWith(".msg")) {
                            try {
                                msgReader = new SmsXmlHandler(database, storageHelper);
                                // Receives this task, whose reportProgress turns step codes into
                                // status texts.
                                msgReader.parse(backupFile, this);
                            } catch (ParserConfigurationException | SAXException | IOException e) {
                                parseFailed = true;
                                e.printStackTrace();
                            }
                        }

                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                unexpectedError = true;
                e.printStackTrace();
                // A transaction that the failure left open is ended, so it holds no lock.
                SQLiteDatabase db = database.getDatabase();
                if (db.inTransaction()) db.endTransaction();
            }
            return null;
        }

        public void reportProgress(int step) {
            // Called from the background thread. publishProgress delivers the step to
            // onProgressUpdate on the UI thread.
            publishProgress(step);
        }

        protected void onImportFinished(Void result) {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            // A folder of PDUs always counts as MMS, and a .msg file counts only when its reader
            // found attachments.
            hasMms = ((msgReader != null) && (msgReader.hasAttachments()));
            hasMms |= isBackupFolder;
            computeErrorMessage();

            //Notify the user anything abnormal
            if (dialogMessage != null) {
                showMessageDialog(appName, dialogMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                return;
            }

            if(!isPro){
                String filePrefix = (hasMms) ? "MMS_messages_" : "SMS_messages_";
                // Example: chat.msg gives index 4 and the name chat. A name that starts with a
                // dot, or has no dot, gives index 0 or -1 and falls back to a timestamp name.
                int index = backupFile.getName().lastIndexOf(".");
                String customFileName;
                if (index > 0 && !backupFile.getName().isEmpty())
                    customFileName = backupFile.getName().substring(0, index);
                else
                    customFileName = "fromBackupFile_" + System.currentTimeMillis();
                storageHelper.createHtmlFile(filePrefix + customFileName);
                backupWriter = new ExportWriter(storageHelper.getHtmlFile(), getApplicationContext());
            }

            // Takes the map from the reader that ran, testing the formats in the same order that
            // importFiles detected them.
            itemIds = isBackupFolder ? directoryImporter.getAddressIds() : isVmsg ? vmsgReader.getAddressIds() : msgReader.getNumberIndex();
            // items holds the same PhoneNumber objects as the keys of itemIds. Ticks made
            // through the adapter are therefore what the import button's removal loop reads.
            items = new ArrayList<>(itemIds.keySet());

            //Initialize the dialog question to ask for confirmation
            dialogMessage = resources.getString(R.string.import_question);
            buildQuestionMessage();

            //Show dialog to get user confirmation
            showConfirmDialog(dialogMessage, resources.getString(R.string.import_all), resources.getString(R.string.select), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Marks every number selected and removes nothing from the staging
                            // table, so every staged entry is restored.
                            for (Iterator<PhoneNumber> it = items.iterator(); it.hasNext(); ) {
                                PhoneNumber m = it.next();
                                m.setSelected(true);
                            }

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
                                if(!appPackage.equals(defaultSmsPackage)){
                                    showResultDialog(appName, resources.getString(R.string.set_as_default_notification), false);
                                    // The restore then starts from onActivityResult once the user
                                    // accepts the default-app request.
                                    return;
                                }
                                else new RestoreTask().execute();
                            }
                            else new RestoreTask().execute();

                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // Lists the numbers for manual picking. From here the import button is
                            // the only way to start the restore.
                            adapter.setNumbers(items);
                            adapter.notifyDataSetChanged();

                            importButton.setVisibility(View.VISIBLE);
                            Toast.makeText(getApplicationContext(), resources.getString(R.string.select_phone_numbers2), Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                }
            });
        }

        protected void updateProgressText(Integer... values) {
            // Unknown step codes leave the status text unchanged.
            switch (values[0]) {
                case validatingStep:
                    statusText.setText(resources.getString(R.string.validating_progress_text));
                    break;
                case readingStep:
                    statusText.setText(resources.getString(R.string.read_validated_progress_text));
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Void doInBackground(File... params) {
            return importFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onImportFinished(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(resources.getString(R.string.read_progress_text));
            statusText.setVisibility(View.VISIBLE);
            // Reset before each run, because these activity fields steer computeErrorMessage and
            // onImportFinished.
            isVmsg = false;
            isBackupFolder = false;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgressText(values);
        }
    }

    /*Searches for backups in the background*/
    private class BackupSearchTask extends AsyncTask<Void, Void, Void> {

        protected Void searchBackups(Void... params) {

            // Runs the scan off the UI thread. The scanner keeps its results, and
            // showBackupChoices reads them from the same field.
            backupFinder = new FileScanner(ImportActivity.this, isPro);

            backupFinder.scan();
            return null;
        }

        protected void showBackupChoices(Void result) {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            final List<File> backups = backupFinder.getFoundFiles();
            CharSequence[] titles = backupFinder.getLabels();

            // With more than one backup, the user picks from a list labelled by the scanner, and
            // the tapped index selects the matching file.
            if (backups.size() > 1) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ImportActivity.this);
                    builder.setTitle(resources.getString(R.string.backup_found));
                    builder.setItems(titles, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            new FileImportTask().execute(backups.get(item));
                        }
                    });
                    AlertDialog ad = builder.create();
                    ad.setCanceledOnTouchOutside(false);

                    ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancel(true);
                            //Die when user presses back button
                            onBackPressed();
                        }
                    });

                    ad.show();
                } catch (Exception e) { e.printStackTrace();}
            }
            else if (backups.size() == 1) {
                // A single backup is imported without asking.
                new FileImportTask().execute(backups.get(0));
            }
            else {
                // With no backup, the spinner is hidden and only a toast is shown, and the screen
                // stays open.
                Toast.makeText(getApplicationContext(), resources.getString(R.string.no_backup_found), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return searchBackups(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showBackupChoices(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(resources.getString(R.string.search_progress_text));
            statusText.setVisibility(View.VISIBLE);
        }
    }
}
