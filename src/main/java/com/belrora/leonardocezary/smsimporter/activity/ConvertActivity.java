/*
 * Converts a message backup found on the device into a new backup file, using three AsyncTasks
 * that run one after another. ScanTask searches for backups and passes the chosen file to
 * ParseTask. ParseTask reads a folder of .pdu files, a .vmsg file or a .msg file into a SQLite
 * import database inside one transaction, and collects per-number ids and error counts. The user
 * then restores every number or ticks some in a list, and unselected numbers are deleted before
 * RestoreTask writes the remaining rows out in chunks through SmsXmlWriter. The tasks share state
 * only through the activity's fields, so each task relies on the one before it having filled them.
 */
package com.belrora.leonardocezary.smsimporter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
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

import com.belrora.leonardocezary.smsimporter.activity.adapter.ImportListAdapter;
import com.belrora.leonardocezary.smsimporter.activity.task.ProgressHandler;
import com.belrora.leonardocezary.smsimporter.activity.task.ProgressListener;
import com.belrora.leonardocezary.smsimporter.activity.task.TaskManager;
import com.belrora.leonardocezary.smsimporter.activity.backup.BackupStorage;
import com.belrora.leonardocezary.smsimporter.activity.backup.FileScanner;
import com.belrora.leonardocezary.smsimporter.activity.backup.SmsConverter;
import com.belrora.leonardocezary.smsimporter.model.PhoneNumber;
import com.belrora.leonardocezary.smsimporter.parser.MmsFileImporter;
import com.belrora.leonardocezary.smsimporter.parser.RecordsXmlParser;
import com.belrora.leonardocezary.smsimporter.parser.SmsXmlHandler;
import com.belrora.leonardocezary.smsimporter.parser.EmlFileParser;
import com.belrora.leonardocezary.smsimporter.xml.SmsXmlWriter;
import com.belrora.leonardocezary.smsimporter.backup.writer.html.ExportWriter;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;
import com.belrora.leonardocezary.smsimporter.pro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ConvertActivity extends AppCompatActivity {
    /**
     * Maps each PhoneNumber found in the backup to the value that deletePhoneNumber takes. It is
     * filled in ParseTask.onPostExecute from whichever importer handled the backup, and read back
     * by the import button's delete loop.
     */
    private Map<PhoneNumber, Integer> numberIds;
    /**
     * Holds the keys of numberIds as a list. The adapter and the import-all branch both work on
     * this list, so they change the very PhoneNumber objects that numberIds holds.
     */
    private List<PhoneNumber> numberList;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Set by ParseTask to the file or folder chosen after the scan. RestoreTask.doInBackground and
     * showRestoreSummary each declare a local of the same name for the output file, which hides
     * this field there.
     */
    private File backupFile;
    private SmsXmlWriter backupWriter;
    private SmsConverter messageConverter;
    private SmsBackupDbHelper importDatabase;
    private MmsFileImporter directoryImporter;
    private Button importButton;
    private ListView listView;
    private ImportListAdapter numberAdapter;
    private SmsXmlHandler msgFileParser;
    private EmlFileParser vmsgImporter;
    private BackupStorage backupFolder;
    private ExportWriter exportWriter;
    private Resources resources;
    private FileScanner backupScanner;
    private String appName;
    /**
     * Record which kind of backup ParseTask read. isVmsgBackup and isFolderBackup are reset in
     * ParseTask.onPreExecute. isMmsBackup is computed in its onPostExecute and later decides what
     * kind of output file RestoreTask creates.
     */
    private boolean isVmsgBackup;
    private boolean isFolderBackup;
    private boolean isMmsBackup;
    /**
     * Error counts taken from the importers in resolveErrorMessage; they choose the wording of the
     * import question and the final summary. invalidMessageCount is only assigned for .vmsg
     * backups and invalidPduCount only for the other kinds, so the unassigned one keeps its
     * default of 0.
     */
    private int invalidMessageCount;
    private int invalidPduCount;
    private int unknownNumberCount;
    private String databaseName;


    /**
     * Request codes matched in onActivityResult; the code 1 used for the menu activities matches
     * neither of them.
     */
    private final int REQUEST_SET_DEFAULT_SMS = 1001;
    private final int REQUEST_EXPORT_DIALOG = 1002;
    /**
     * Filled by requestDefaultSmsApp with the package that was the default SMS app before this app
     * asked to take its place.
     */
    private String defaultSmsPackage = null;
    private final String appPackage = "com.belrora.example.smsimporter";
    /**
     * onCreate sets this to true before any task starts, and the branches guarded by !isProVersion
     * create and later delete HTML export files.
     */
    boolean isProVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        resources = getResources();
        isProVersion = true;
        // Because isProVersion was set just above, the pro name becomes the title of every info
        // dialog shown later.
        appName = isProVersion ? resources.getString(R.string.app_name_pro) : resources.getString(R.string.app_name_default);

        progressBar = findViewById(R.id.barProgress);
        // Only the progress bar is null-checked here; the filter tints its indeterminate spinner
        // with the theme's primary colour.
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }

        statusText = findViewById(R.id.item);
        importButton = findViewById(R.id.importSelected);
        // The button starts hidden, disabled and faded, and becomes visible only when the user
        // picks Select in the import question. The adapter created below receives this button.
        importButton.setVisibility(View.INVISIBLE);
        importButton.setText(resources.getString(R.string.import_title));
        importButton.setEnabled(false);
        importButton.setAlpha(0.7f);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works only after ParseTask has given the adapter its numbers. Clearing the list
                // and hiding the button take both away from the screen while the restore runs.
                if (numberAdapter != null && numberAdapter.getNumbers() != null) {
                    listView.setAdapter(null);
                    importButton.setVisibility(View.INVISIBLE);

                    // Drop the messages of every number the user did not select
                    SQLiteDatabase db = importDatabase.getDatabase();
                    // All deletions for unselected numbers commit together. RestoreTask starts
                    // only after endTransaction, so countBackups already sees the reduced set.
                    db.beginTransaction();
                    for (Map.Entry<PhoneNumber, Integer> entry : numberIds.entrySet()) {
                        PhoneNumber number = entry.getKey();
                        if (!number.isSelected()) {
                            // The map's value for the number, not the PhoneNumber itself, is what
                            // deletePhoneNumber receives.
                            importDatabase.deletePhoneNumber(entry.getValue());
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    // Started only after the transaction has ended, so RestoreTask reads just the
                    // numbers that are still in the database.
                    new RestoreTask().execute();
                }
            }
        });

        // Starts with an empty list; the numbers arrive through setNumbers only if the user
        // chooses to select them.
        numberAdapter = new ImportListAdapter(this, new ArrayList<PhoneNumber>(), importButton);
        listView = findViewById(R.id.my_list);
        listView.setAdapter(numberAdapter);

        databaseName = "ImportDataFromWindowsPhone.db";
        // The import database is dropped before it is opened, so each run starts empty. Messages
        // left from an earlier run would otherwise be counted by countBackups and written out
        // again.
        getApplicationContext().deleteDatabase(databaseName);
        importDatabase = new SmsBackupDbHelper(getApplicationContext(), databaseName);
        // One BackupStorage instance is shared by every task. It measures backup size and free
        // space, creates the output and HTML files, and holds their paths.
        backupFolder = new BackupStorage();

        // Scanning starts only from the announcement's OK button. showInfoDialog makes that dialog
        // non-cancelable, so no task runs until the button is pressed.
        showInfoDialog(resources.getString(R.string.app_name_pro),
                resources.getString(R.string.announcement_message),
                resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        new ScanTask().execute();
                    }
                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        Intent intent;

        // Each item opens its activity with request code 1, which onActivityResult does not
        // handle, so returning from those activities changes nothing here. Other items go to the
        // superclass.
        if (item.getItemId() == R.id.action_about) {
            intent = new Intent(this, AboutActivity.class);
        } else if (item.getItemId() == R.id.action_report_bug) {
            intent = new Intent(this, ReportActivity.class);
        } else if (item.getItemId() == R.id.action_legal) {
            intent = new Intent(this, LegalActivity.class);
        } else {
            return super.onOptionsItemSelected(item);
        }
        startActivityForResult(intent, 1);

        return true;
    }

    /**
     * Finds backup files off the main thread and then starts ParseTask for one of them.
     * onPreExecute shows the spinner and onPostExecute hides it before deciding what to do.
     */
    private class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... argument) {
            //Method will search for message backups
            backupScanner = new FileScanner(ConvertActivity.this, isProVersion);
            // The scanner is kept in a field so onPostExecute can read its results on the main
            // thread once the scan has finished.
            backupScanner.scan();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            final List<File> backups = backupScanner.getFoundFiles();
            // The chooser uses the position of the tapped label as the index into backups, so
            // getLabels and getFoundFiles must list the files in the same order.
            final CharSequence[] fileNames = backupScanner.getLabels();

            // With more than one backup, the user picks one in a list dialog. With exactly one, it
            // is parsed at once. With none, only a toast is shown and no further task starts.
            if (backups.size() > 1) {
                try {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConvertActivity.this);
                    alertDialogBuilder.setTitle(resources.getString(R.string.backup_found));
                    alertDialogBuilder.setItems(fileNames, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            ParseTask parser = new ParseTask();
                            parser.execute(backups.get(which));
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    // Backing out of the chooser cancels this task and leaves the activity without
                    // parsing anything.
                    alertDialog.setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ScanTask.this.cancel(true);
                                    onBackPressed();

                                }
                            });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (backups.size() == 1) {
                ParseTask parser = new ParseTask();
                parser.execute(backups.get(0));

            } else {
                Toast.makeText(getApplicationContext(), resources.getString(R.string.no_backup_found), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(resources.getString(R.string.search_progress_text));
            statusText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reads one backup into the import database. onPostExecute then either shows an error that
     * ends the activity, or asks whether to import all numbers or choose some.
     */
    public class ParseTask extends AsyncTask<File, Integer, Void> {
        /**
         * dialogMessage stays null when parsing succeeds, and any non-null value after
         * resolveErrorMessage ends the run. failed marks an exception that reached the outer
         * catch; parseFailed marks only a .msg parse error, whose rows read so far are still
         * committed.
         */
        private String dialogMessage;
        private boolean failed;
        private boolean parseFailed;
        /**
         * Values that the .msg parser passes to reportParseProgress, matched again in
         * onProgressUpdate.
         */
        private final int VALIDATING_STEP = 1;
        private final int READING_STEP = 2;
        /**
         * Set only when free space is short; once set, the parse is skipped entirely.
         */
        private String errorText = null;

        @Override
        protected Void doInBackground(File... backup) {
            try {
                if (backup[0] != null) {
                    backupFile = backup[0];
                    // The size is divided by 1048576 (1024 × 1024) before being compared with
                    // getFreeSpaceMb, so both must be in the same unit. For example, 52428800 gives
                    // 50.0.
                    float backupFileSize = backupFolder.getDirectorySize(backupFile) / 1048576.0f;
                    float storageSpaceLeft = backupFolder.getFreeSpaceMb(Environment.getExternalStorageDirectory());

                    // The conversion needs about twice the size of the backup
                    float requiredSpace = backupFileSize * 2;
                    // Example: a 50 MB backup needs 100 MB, so with exactly 100 MB free the check
                    // still fails, because it uses >=.
                    if (requiredSpace >= storageSpaceLeft) {
                        errorText = resources.getString(R.string.not_enough_memory) +
                                " " + requiredSpace + " " + resources.getString(R.string.not_enough_memory_cont);
                    }

                    if (errorText == null) {
                        SQLiteDatabase db = importDatabase.getDatabase();
                        // The whole parse of one backup runs in a single transaction that is
                        // committed at the end of this block. The inner catches around the .pdu
                        // loop and the .msg parse let execution still reach the commit, so
                        // whatever was inserted before such a failure is kept. Any other exception
                        // jumps to the outer catch before setTransactionSuccessful, sets failed
                        // and ends the transaction there.
                        db.beginTransaction();
                        // The importer is chosen by the input: a directory first, then the .vmsg
                        // and .msg suffixes. Any other file matches no branch; the empty
                        // transaction is committed, and resolveErrorMessage reports msg_null_error
                        // because msgFileParser and directoryImporter are both still null.
                        if (backupFile.isDirectory()) {
                            isFolderBackup = true;
                            directoryImporter = new MmsFileImporter(importDatabase);

                            RecordsXmlParser recordsXmlParser = new RecordsXmlParser();
                            // If listFiles returns null, reading files.length throws and the outer
                            // catch marks the parse as failed.
                            File[] files = backupFile.listFiles();

                            // Only the first .xml file in the listing is parsed and handed to the
                            // importer; any later .xml files are ignored. This happens before the
                            // .pdu loop runs.
                            for (int i = 0; i < files.length; i++) {
                                if (files[i].getName().endsWith(".xml")) {
                                    recordsXmlParser.parse(files[i]);
                                    directoryImporter.setRecordParser(recordsXmlParser);
                                    break;
                                }
                            }

                            // The try wraps the whole loop, so an exception from one .pdu file
                            // stops the files after it. The files imported before the exception
                            // are still committed.
                            try {
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].getName().endsWith(".pdu")) {
                                        directoryImporter.importFile(files[i]);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (backupFile.getName().endsWith(".vmsg")) {
                            isVmsgBackup = true;
                            vmsgImporter = new EmlFileParser();
                            // The .vmsg importer is handed importDatabase and is called while the
                            // transaction opened above is still open.
                            vmsgImporter.parse(backupFile, importDatabase);

                        } else if (backupFile.getName().endsWith(".msg")) {
                            try {
                                msgFileParser = new SmsXmlHandler(importDatabase, backupFolder);
                                // Passing this task lets the parser call reportParseProgress,
                                // which publishes the validating and reading steps.
                                msgFileParser.parse(backupFile, this);
                            } catch (ParserConfigurationException | SAXException | IOException e) {
                                e.printStackTrace();
                                parseFailed = true;
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                }
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
                // A transaction that the failure left open is ended, so it holds no lock.
                SQLiteDatabase db = importDatabase.getDatabase();
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            return null;
        }

        /**
         * Public so the .msg parser, which runs on the background thread, can reach the protected
         * publishProgress.
         */
        public void reportParseProgress(int progress) {
            publishProgress(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);

            // && binds tighter than ||, so a folder backup always counts as MMS. A .msg backup
            // counts as MMS only when its parser found attachments, and a .vmsg backup leaves both
            // operands false.
            isMmsBackup = msgFileParser != null && msgFileParser.hasAttachments() || isFolderBackup;

            // Any message set here ends the run: the dialog's OK button finishes the activity
            // without restoring anything.
            resolveErrorMessage();

            if (dialogMessage != null) {
                showInfoDialog(appName, dialogMessage, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        finish();
                    }
                });
            } else {
                if (!isProVersion) {
                    String prefix = isMmsBackup ? "MMS_messages_" : "SMS_messages_";
                    int startPosition = backupFile.getName().lastIndexOf(".");
                    // Example: chat.msg gives chat. A name that begins with its only dot, or that
                    // has no dot at all (lastIndexOf returns 0 or -1), falls back to
                    // fromBackupFile_ plus the current time in milliseconds.
                    String backupName = startPosition > 0 && !backupFile.getName().isEmpty() ? backupFile.getName().substring(0, startPosition) : "fromBackupFile_" + System.currentTimeMillis();
                    backupFolder.createHtmlFile(prefix + backupName);
                    exportWriter = new ExportWriter(backupFolder.getHtmlFile(), getApplicationContext());
                }
                // numberIds comes from the importer that parsed this backup: the folder importer,
                // the .vmsg importer, or otherwise the .msg parser.
                if (isFolderBackup) {
                    numberIds = directoryImporter.getAddressIds();
                } else {
                    numberIds = isVmsgBackup ? vmsgImporter.getAddressIds() : msgFileParser.getNumberIndex();
                }
                // The list holds the same PhoneNumber objects as the map's keys, so setSelected on
                // a list item is what the delete loop in the import button handler reads back
                // through numberIds.
                numberList = new ArrayList<>(numberIds.keySet());

                // The plain question is the default; buildImportQuestion replaces it when invalid
                // messages or .pdu files were counted.
                dialogMessage = resources.getString(R.string.import_question);
                buildImportQuestion();

                showChoiceDialog(dialogMessage, resources.getString(R.string.import_all),
                        resources.getString(R.string.select), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Import all ticks every number, so nothing is deleted and
                                // RestoreTask starts at once. Select fills the list and shows the
                                // import button, and the restore then waits for that button.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        for (PhoneNumber phoneNumber : numberList) {
                                            phoneNumber.setSelected(true);
                                        }
                                        new RestoreTask().execute();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        numberAdapter.setNumbers(numberList);
                                        numberAdapter.notifyDataSetChanged();

                                        importButton.setVisibility(View.VISIBLE);
                                        Toast.makeText(getApplicationContext(), resources.getString(R.string.select_phone_numbers2), Toast.LENGTH_LONG).show();
                                        break;
                                }
                            }
                        });
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            statusText.setText(resources.getString(R.string.read_progress_text));
            statusText.setVisibility(View.VISIBLE);

            // Reset before each parse, because nothing else sets these flags back to false; a flag
            // left from an earlier backup would pick the wrong importer's results.
            isVmsgBackup = false;
            isFolderBackup = false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Any value other than the two step constants leaves the status text unchanged.
            switch (progress[0]) {
                case VALIDATING_STEP:
                    statusText.setText(resources.getString(R.string.validating_progress_text));
                    break;

                case READING_STEP:
                    statusText.setText(resources.getString(R.string.read_validated_progress_text));
                    break;
            }
        }

        /**
         * Checks run in order of priority: an exception first, then the free-space error, then the
         * importer counts. Each later check applies only when the earlier ones did not.
         */
        private void resolveErrorMessage() {
            if (failed) {
                dialogMessage = resources.getString(R.string.unexpected_error);
            } else if (errorText != null) {
                dialogMessage = errorText;
            } else {
                if (isVmsgBackup) {
                    invalidMessageCount = vmsgImporter != null ? vmsgImporter.getErrorCount() : 0;

                    if (vmsgImporter != null) {
                        unknownNumberCount = vmsgImporter.getUnknownCount();
                    }
                    // Every message counts as invalid when the error count equals the message
                    // count; a file with no messages at all, 0 of 0, also gives all_invalid.
                    if (vmsgImporter != null && msgFileParser == null && vmsgImporter.getMessageCount() == invalidMessageCount) {
                        dialogMessage = resources.getString(R.string.all_invalid);
                    }
                } else {
                    invalidPduCount = directoryImporter != null ? directoryImporter.getSkippedCount() : 0;

                    // The same rule applies to a folder: if every .pdu file was skipped, for
                    // example 4 of 4, the run ends with all_pdu_invalid.
                    if (directoryImporter != null && msgFileParser == null && directoryImporter.getFileCount() == invalidPduCount) {
                        dialogMessage = resources.getString(R.string.all_pdu_invalid);
                    }

                    if (msgFileParser != null) {
                        unknownNumberCount = msgFileParser.getUnknownCount();
                    }

                    // With neither importer created, msg_null_error is shown and overrides
                    // anything set above. msg_invalid is used only when no earlier message was
                    // set.
                    if (msgFileParser == null && directoryImporter == null) {
                        dialogMessage = resources.getString(R.string.msg_null_error);
                    } else if (dialogMessage == null && parseFailed) {
                        dialogMessage = resources.getString(R.string.msg_invalid);
                    }
                }
            }
        }

        /**
         * The singular and plural checks are separate if-chains, and within each chain the .vmsg
         * count is checked before the .pdu count. Example: invalidPduCount 3 gives "3 " plus
         * invalid_pdu_messages plus import_remaining_pdu_question. With both counts at 0, the
         * plain import_question stays.
         */
        private void buildImportQuestion() {
            if (invalidMessageCount == 1) {
                dialogMessage = invalidMessageCount + " " + resources.getString(R.string.invalid_message) +
                        resources.getString(R.string.import_valid_question);
            } else if (invalidPduCount == 1) {
                dialogMessage = invalidPduCount + " " + resources.getString(R.string.invalid_pdu_message) +
                        resources.getString(R.string.import_remaining_pdu_question);
            }
            if (invalidMessageCount > 1) {
                dialogMessage = invalidMessageCount + " " + resources.getString(R.string.invalid_messages) +
                        resources.getString(R.string.import_valid_question);
            } else if (invalidPduCount > 1) {
                dialogMessage = invalidPduCount + " " + resources.getString(R.string.invalid_pdu_messages) +
                        resources.getString(R.string.import_remaining_pdu_question);
            }
        }
    }

    /**
     * Writes every message still in the import database to a new backup file and shows the
     * percentage done. It also acts as the TaskManager listener, handing Message objects on to a
     * ProgressHandler.
     */
    public class RestoreTask extends AsyncTask<Void, Integer, Void> implements ProgressListener {
        private ProgressHandler progressHandler;
        private TaskManager taskManager;
        /**
         * Starts at -1 so that a first report of 0 still gets published.
         */
        private int lastProgress = -1;
        private int totalCount = 0;
        private boolean failed;

        /**
         * Only increasing values are published, so repeated or lower reports do not redraw the
         * status. Example: reports 0, 0, 3, 2, 5 publish 0, 3 and 5.
         */
        public void reportProgress(int progress) {
            if (progress > lastProgress) {
                publishProgress(progress);
                lastProgress = progress;
            }
        }

        /**
         * Messages that arrive before onPreExecute has created the handler are dropped.
         */
        @Override
        public void forwardMessage(Message message) {
            // Progress messages go to the main-looper handler created in onPreExecute.
            if (progressHandler != null) progressHandler.sendMessage(message);
        }

        @Override
        protected Void doInBackground(Void... nothing) {
            try {
                // isMmsBackup, set by ParseTask, decides what kind of output file BackupStorage
                // creates. The header receives the total count before any message is written.
                backupFolder.createBackupFile(isMmsBackup);
                File backupFile = backupFolder.getBackupFile();
                backupWriter = new SmsXmlWriter(backupFile);

                totalCount = importDatabase.countBackups();
                backupWriter.writeHeader(totalCount);

                messageConverter = new SmsConverter(importDatabase, totalCount, backupWriter, this);
                // Messages are restored in chunks of 5000
                if (totalCount <= 5000) {
                    messageConverter.convert(0, totalCount);
                } else {
                    // The first argument advances by 5000 each pass, and the second is always
                    // 5000. Example: 12000 messages give convert(0, 5000), convert(5000, 5000) and
                    // convert(10000, 5000). A total of exactly 5000 goes through the single call
                    // above.
                    for (int i = 0; i < totalCount; i += 5000) {
                        messageConverter.convert(i, 5000);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one partway through the chunks, sets failed, so
                // onRestoreFinished shows restore_failed instead of the summary.
                failed = true;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onRestoreFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // The handler is bound to the main looper, so the messages it handles run on the UI
            // thread. This task is registered as the TaskManager singleton's listener before the
            // background work begins.
            progressHandler = new ProgressHandler(Looper.getMainLooper(), this);
            taskManager = TaskManager.getInstance();
            taskManager.setListener(this);

            statusText.setText(resources.getString(R.string.restore_progress_text));
            statusText.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            showRestoreProgress(progress);
        }

        /**
         * Example: a progress of 40 shows the restoring text, then " 40% ", then
         * percentage_restored.
         */
        protected void showRestoreProgress(Integer... progress) {
            statusText.setText(resources.getString(R.string.restoring) +
                    " " + progress[0] + "% " + resources.getString(R.string.percentage_restored));
        }

        /**
         * onPostExecute also runs when doInBackground caught an exception, so the writer is closed
         * in either case; the summary is shown only when the whole backup was written.
         */
        protected void onRestoreFinished(Void result) {
            statusText.setVisibility(View.GONE);
            backupWriter.close();

            if (failed) {
                showInfoDialog(appName, resources.getString(R.string.restore_failed), resources.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                finish();
                            }
                        });
            } else {
                showRestoreSummary();
            }
        }
    }

    /**
     * Builds the closing message from the error counts and the output file's location. Pressing OK
     * deletes the import database and finishes the activity.
     */
    private void showRestoreSummary() {
        String pduMessage = "";
        String unknownNumbers = "";

        // The opening line is chosen in this order: remaining_pdu when any .pdu file was skipped,
        // else with_invalid when any message was invalid, else the plain success text.
        if (invalidPduCount > 0) {
            pduMessage = resources.getString(R.string.restore_successfully_remaining_pdu);
        }
        if (unknownNumberCount > 0) {
            // Example: one unknown number uses the was wording followed by " 1 " and
            // unknown_numbers2; three unknown numbers use the were wording instead.
            unknownNumbers = (unknownNumberCount < 2 ? resources.getString(R.string.unknown_numbers_was) :
                    resources.getString(R.string.unknown_numbers_were)) + " " + unknownNumberCount +
                    " " + resources.getString(R.string.unknown_numbers2);
        }
        if (pduMessage.isEmpty()) {
            pduMessage = invalidMessageCount > 0 ? resources.getString(R.string.restore_successfully_with_invalid) :
                    resources.getString(R.string.restore_successfully);
        }

        File backupFile = backupFolder.getBackupFile();
        String backupFolderPath = backupFile.getParent();
        String backupFileName = backupFile.getName();

        String fileLocationMessage = "\n\nYour converted backup file is called: " + backupFileName +
                "\n\nIt can be found at: " + backupFolderPath;

        String message = pduMessage + unknownNumbers + fileLocationMessage + resources.getString(R.string.advice_to_import);

        showInfoDialog(appName, message, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                getApplicationContext().deleteDatabase(databaseName);
                finish();
            }
        });
    }

    /**
     * Shows a message with one neutral button whose listener decides what happens next. The dialog
     * cannot be cancelled by touching outside or by back, so the button is the only way on. If
     * building or showing throws, the error is printed and the listener never runs.
     */
    private void showInfoDialog(final String title, final String message, final String buttonText, DialogInterface.OnClickListener
            buttonClickListener) {
        try {
            AlertDialog alertDialog = new AlertDialog.Builder(ConvertActivity.this).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);

            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, buttonText, buttonClickListener);
            alertDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackPressed();
                        }
                    }
            );
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private void showChoiceDialog(final String message, final String positiveButtonText, final String negativeButtonText,
                                  DialogInterface.OnClickListener buttonClickListener) {
        try {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ConvertActivity.this);
            alertDialogBuilder.setMessage(message);
            alertDialogBuilder.setPositiveButton(positiveButtonText, buttonClickListener);
            alertDialogBuilder.setNegativeButton(negativeButtonText, buttonClickListener);
            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });

            final AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From KitKat on, saves the current default SMS package and asks the system to make this app
     * the default; the user's answer arrives in onActivityResult. On older versions the restore
     * starts directly.
     */
    private void requestDefaultSmsApp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getApplicationContext().getPackageName());
            startActivityForResult(intent, REQUEST_SET_DEFAULT_SMS);

        } else {
            new RestoreTask().execute();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // A refusal opens a dialog that asks again: OK calls requestDefaultSmsApp once more, and
        // Cancel closes the task's activities with finishAffinity. The restore therefore starts
        // only after the user accepts.
        if (requestCode == REQUEST_SET_DEFAULT_SMS) {
            if (resultCode == RESULT_OK) {
                new RestoreTask().execute();
            } else {
                showChoiceDialog(resources.getString(R.string.insist_to_set_as_default), resources.getString(R.string.ok),
                        resources.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        requestDefaultSmsApp();
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        finishAffinity();
                                        break;
                                }
                            }
                        });
            }
        } else if (requestCode == REQUEST_EXPORT_DIALOG) {
            // Chooses the opening line in the same order as showRestoreSummary.
            String pduMessage = "";
            String unknownNumbers = "";

            if (invalidPduCount > 0) {
                pduMessage = resources.getString(R.string.restore_successfully_remaining_pdu);
            }
            if (unknownNumberCount > 0) {
                unknownNumbers = (unknownNumberCount < 2 ? resources.getString(R.string.unknown_numbers_was) :
                        resources.getString(R.string.unknown_numbers_were)) + " " + unknownNumberCount +
                        " " + resources.getString(R.string.unknown_numbers2);
            }
            if (pduMessage.isEmpty()) {
                pduMessage = invalidMessageCount > 0 ? resources.getString(R.string.restore_successfully_with_invalid) :
                        resources.getString(R.string.restore_successfully);
            }

            String uninstallReminder = resources.getString(R.string.dont_uninstall_reminder);
            String message;

            // Without RESULT_OK, the message leads with the uninstall reminder and
            // set_back_reminder instead of the success text, and ends with the uninstall reminder
            // again.
            if (resultCode == RESULT_OK) {
                message = pduMessage + unknownNumbers + uninstallReminder;
            } else {
                message = uninstallReminder +
                        "\n\n" + resources.getString(R.string.set_back_reminder) +
                        unknownNumbers + uninstallReminder;
            }
            final String messageText = message;

            // When isProVersion is false, the user is asked about the HTML export. Yes appends the
            // export path; No also deletes the HTML files. Every path here deletes the import
            // database and finishes the activity.
            if (!isProVersion) {
                showChoiceDialog(getResources().getString(R.string.export_dialog), getResources().getString(R.string.yes),
                        getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String pathMessage = resources.getString(R.string.export_path);

                                        showInfoDialog(appName, messageText + pathMessage, resources.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        dialog.dismiss();
                                                        getApplicationContext().deleteDatabase(databaseName);
                                                        finish();
                                                    }
                                                });
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.dismiss();
                                        showInfoDialog(appName, messageText, resources.getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int i) {
                                                        dialog.dismiss();
                                                        backupFolder.deleteHtmlFiles();
                                                        getApplicationContext().deleteDatabase(databaseName);
                                                        finish();
                                                    }
                                                });
                                        break;
                                }
                            }
                        });
            } else {
                showInfoDialog(appName, message, resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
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

    /**
     * Finishes the activity after the default handling. The dialogs' cancel listeners call this to
     * leave the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
