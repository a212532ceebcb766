/*
 * Stores imported SMS and MMS backups in an SQLite database with three linked tables: phone
 * numbers, backups that point at a phone number, and parts that point at a backup. The constructor
 * opens one writable connection, which every instance method then uses. On a new file, opening it
 * runs onCreate to build the schema. Rows are written with ids chosen by the caller, and read back
 * a page at a time with queryBackupPage, while countBackups gives the total those pages cover.
 * dropTables followed by createTables empties the store on the same connection.
 */
package com.belrora.leonardocezary.smsimporter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema version is fixed at 1, so onUpgrade runs only if that number is raised in a later build
 * of this class.
 */
public class SmsBackupDbHelper extends SQLiteOpenHelper {

    /**
     * The selected column is NOT NULL, so every insert into this table must set it, as
     * insertPhoneNumber does.
     */
    final private String phoneNumbersTable = "phonenumbers_table";
    final private String phoneNumberIdColumn = "phonenumber_id";
    final private String numberColumn = "number";
    final private String selectedColumn = "selected";

    final private String backupsTable = "backups_table";
    final private String backupsIdColumn = "backups_id";
    /**
     * This has the same text as phoneNumberIdColumn, so the join queries prefix it with a table or
     * alias name to tell the two apart.
     */
    final private String backupPhoneNumberIdColumn = "phonenumber_id";
    final private String protocolColumn = "protocol";
    final private String addressColumn = "address";
    final private String dateColumn = "date";
    final private String typeColumn = "type";
    final private String subjectColumn = "subject";
    final private String bodyColumn = "body";
    final private String toaColumn = "toa";
    final private String scToaColumn = "sc_toa";
    final private String serviceCenterColumn = "service_center";
    final private String readColumn = "read";
    final private String statusColumn = "status";
    final private String lockedColumn = "locked";
    final private String dateSentColumn = "date_sent";
    final private String readableDateColumn = "readable_date";
    final private String contactNameColumn = "contact_name";
    final private String isMmsColumn = "is_mms";
    final private String isRealMmsColumn = "is_real_mms";

    final private String partsTable = "parts_table";
    final private String partsIdColumn = "parts_id";
    /**
     * Each part row names its backup here, so one backup can own any number of parts, including
     * none.
     */
    final private String partsBackupIdColumn = "parts_backup_id";
    final private String ctColumn = "ct";
    final private String dataColumn = "data";
    final private String isPduColumn = "is_pdu";


    /**
     * Assigned once in the constructor. onCreate and onUpgrade use the db they are given instead,
     * because they run inside getWritableDatabase before this field is set.
     */
    private SQLiteDatabase database;

    public SmsBackupDbHelper(Context context, String dbName) {
        super(context, dbName, null, 1);
        // Opening here creates the file and calls onCreate when the database is new, so the tables
        // exist before any other call. Disk errors surface from the constructor.
        database = getWritableDatabase();
    }

    // Returns one page of backups joined with their phone numbers and parts.
    public Cursor queryBackupPage(int offset, int limit){

        System.out.println("IIIIRC start " + offset + " end: " + limit);
        // LIMIT/OFFSET apply to backups rows before the joins, so a page is counted in backups,
        // not result rows. With offset 20 and limit 10, backups 21 to 30 in scan order are
        // taken. A backup with three parts gives three rows, one with no part a single row whose
        // part columns are null. A backup with no phone number row gives none, so a page can hold
        // fewer than limit backups. There is no ORDER BY, so page contents follow SQLite's
        // scan order.
        String query = "SELECT backups.backups_id, backups.read, backups.type, backups.status, backups.protocol, backups.date," +
                " backups.address, backups.body, backups.is_mms, backups.is_real_mms, parts_table.ct, parts_table.data, parts_table.is_pdu"+
                " FROM (SELECT * FROM " +
                backupsTable +
                " LIMIT " + limit +
                " OFFSET " + offset +
                ") AS backups INNER JOIN " +
                phoneNumbersTable +
                " ON backups." +
                backupPhoneNumberIdColumn+
                " = " +phoneNumbersTable +
                "." +
                phoneNumberIdColumn +
                " LEFT JOIN " +
                partsTable +
                " ON backups." +
                backupsIdColumn +
                " = " +
                partsTable +
                "." +
                partsBackupIdColumn +
                " WHERE 1";

        System.out.println("IIIIRC Query " + query);
        System.out.println("IIIIRC LIMIT " + " LIMIT " + limit +
                " OFFSET " + offset );

        Cursor resultCursor;

        // offset and limit are ints, so the concatenated SQL holds only digits for them. Part
        // columns come back null for a backup without parts. The caller owns the returned cursor
        // and must close it.
        resultCursor = database.rawQuery(query,null);
        System.out.println("IIIIRC cursor count " + resultCursor.getCount());
        return resultCursor;
    }


    /**
     * Repeats onCreate's schema on the held connection. Plain create table fails with an
     * SQLException if a table already exists, so this is meant to follow dropTables.
     */
    public void createTables() {
        String phoneNumbersTableCreate = "create table "
                + phoneNumbersTable
                + " ("
                + phoneNumberIdColumn
                + " INTEGER PRIMARY KEY, "
                + numberColumn
                + " TEXT NOT NULL, "
                + selectedColumn
                + " INTEGER NOT NULL" + ");";

        // Phone numbers are created first, then backups, then parts, in the same order as the
        // references between them.
        database.execSQL(phoneNumbersTableCreate);

        String backupsTableCreate = "create table "
                + backupsTable
                + "("
                + backupsIdColumn
                + " INTEGER PRIMARY KEY, "
                + backupPhoneNumberIdColumn
                + " INTEGER, "
                + protocolColumn
                + " TEXT, "
                + addressColumn
                + " TEXT, "
                + dateColumn
                + " TEXT, "
                + typeColumn
                + " TEXT, "
                + subjectColumn
                + " TEXT, "
                + bodyColumn
                + " TEXT, "
                + toaColumn
                + " TEXT, "
                + scToaColumn
                + " TEXT, "
                + serviceCenterColumn
                + " TEXT, "
                + readColumn
                + " TEXT, "
                + statusColumn
                + " TEXT, "
                + lockedColumn
                + " TEXT, "
                + dateSentColumn
                + " TEXT, "
                + readableDateColumn
                + " TEXT, "
                + contactNameColumn
                + " TEXT, "
                + isMmsColumn
                + " INTEGER NOT NULL, "
                + isRealMmsColumn
                + " INTEGER NOT NULL, "

                + "FOREIGN KEY (" + backupPhoneNumberIdColumn + ") REFERENCES "
                + phoneNumbersTable
                + " (" + phoneNumberIdColumn + ")"
                + ");";
        database.execSQL(backupsTableCreate);

        String partsTableCreate = "create table "
                +partsTable
                +"("
                + partsIdColumn
                + " INTEGER PRIMARY KEY, "
                + partsBackupIdColumn
                + " INTEGER, "
                + ctColumn
                + " TEXT, "
                + dataColumn
                + " BLOB, "
                + isPduColumn
                + " INTEGER NOT NULL, "

                + "FOREIGN KEY (" + partsBackupIdColumn + ") REFERENCES "
                + backupsTable
                + " (" + backupsIdColumn + ")"
                + ");";
        database.execSQL(partsTableCreate);
    }

    /**
     * Called by SQLiteOpenHelper only when the database file has no schema yet. It builds the same
     * three tables as createTables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String phoneNumbersTableCreate = "create table "
                + phoneNumbersTable
                + " ("
                + phoneNumberIdColumn
                + " INTEGER PRIMARY KEY, "
                + numberColumn
                + " TEXT NOT NULL, "
                + selectedColumn
                + " INTEGER NOT NULL" + ");";

        db.execSQL(phoneNumbersTableCreate);

        String backupsTableCreate = "create table "
                + backupsTable
                + "("
                + backupsIdColumn
                + " INTEGER PRIMARY KEY, "
                + backupPhoneNumberIdColumn
                + " INTEGER, "
                + protocolColumn
                + " TEXT, "
                + addressColumn
                + " TEXT, "
                + dateColumn
                + " TEXT, "
                + typeColumn
                + " TEXT, "
                + subjectColumn
                + " TEXT, "
                + bodyColumn
                + " TEXT, "
                + toaColumn
                + " TEXT, "
                + scToaColumn
                + " TEXT, "
                + serviceCenterColumn
                + " TEXT, "
                + readColumn
                + " TEXT, "
                + statusColumn
                + " TEXT, "
                + lockedColumn
                + " TEXT, "
                + dateSentColumn
                + " TEXT, "
                + readableDateColumn
                + " TEXT, "
                + contactNameColumn
                + " TEXT, "
                + isMmsColumn
                + " INTEGER NOT NULL, "
                + isRealMmsColumn
                + " INTEGER NOT NULL, "

                + "FOREIGN KEY (" + backupPhoneNumberIdColumn + ") REFERENCES "
                + phoneNumbersTable
                + " (" + phoneNumberIdColumn + ")"
                + ");";
        db.execSQL(backupsTableCreate);

        String partsTableCreate = "create table "
                +partsTable
                +"("
                + partsIdColumn
                + " INTEGER PRIMARY KEY, "
                + partsBackupIdColumn
                + " INTEGER, "
                + ctColumn
                + " TEXT, "
                + dataColumn
                + " BLOB, "
                + isPduColumn
                + " INTEGER NOT NULL, "

                + "FOREIGN KEY (" + partsBackupIdColumn + ") REFERENCES "
                + backupsTable
                + " (" + backupsIdColumn + ")"
                + ");";
        db.execSQL(partsTableCreate);
    }

    /**
     * Drops every table and all stored backups, then rebuilds an empty schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + phoneNumbersTable);
        db.execSQL("DROP TABLE IF EXISTS " + backupsTable);
        db.execSQL("DROP TABLE IF EXISTS " + partsTable);
        onCreate(db);
    }


    /**
     * The number's backups go with it. Kept, they would still fill the pages of queryBackupPage,
     * whose LIMIT counts backups before the join drops them, and push other numbers' backups out.
     */
    public void deletePhoneNumber(int id){
        database.delete(phoneNumbersTable, phoneNumberIdColumn + "=" + id, null);
        // Backups are matched by their own phonenumber_id column, so backups for the number are
        // removed even though the phone number row is already gone.
        database.delete(backupsTable, backupPhoneNumberIdColumn + "=?", new String[]{String.valueOf(id)});
    }
    public void insertBackup(int id,
                             int phonenumber_id,
                             String address,
                             String date,
                             String body,
                             String type,
                             String read,
                             int isMms,
                             int isRealMms) {
        // Stores one text-only backup with the caller's id. Columns not set here, such as toa,
        // sc_toa and contact_name, stay SQL NULL.
        ContentValues values = new ContentValues();
        values.put(backupsIdColumn, id);
        values.put(protocolColumn, "0");
        values.put(addressColumn, address);
        values.put(dateColumn, date);
        values.put(typeColumn, type);
        // This is the four-letter text "null", not SQL NULL, and the same holds for service_center
        // and readable_date.
        values.put(subjectColumn, "null");
        values.put(bodyColumn, body);
        values.put(serviceCenterColumn, "null");
        values.put(readColumn, read);
        values.put(statusColumn, "-1");
        values.put(lockedColumn, "0");
        values.put(dateSentColumn, "1");
        values.put(readableDateColumn, "null");
        values.put(isMmsColumn, isMms);
        values.put(isRealMmsColumn, isRealMms);
        values.put(backupPhoneNumberIdColumn, phonenumber_id);

        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, for
        // example for a duplicate backups_id. That result is ignored here, so the backup is simply
        // not stored.
        database.insert(backupsTable, null, values);
        values.clear();
    }

    /**
     * The defaults overwrite any values the caller put under the same keys. values must already
     * carry is_mms and is_real_mms, because both are NOT NULL. The caller's ContentValues object
     * is emptied afterwards, so it cannot be reused with its contents.
     */
    public void insertBackupWithDefaults(ContentValues values){
        values.put(protocolColumn, "0");
        values.put(subjectColumn, "null");
        values.put(serviceCenterColumn, "null");
        values.put(statusColumn, "-1");
        values.put(lockedColumn, "0");
        values.put(dateSentColumn, "1");
        values.put(readableDateColumn, "null");

        // As in insertBackup, a rejected row is dropped without notice.
        database.insert(backupsTable, null, values);
        values.clear();
    }

    /**
     * Each new number starts with selected set. The Boolean true is bound to SQLite as the integer
     * 1.
     */
    public void insertPhoneNumber(int id, String number) {
        ContentValues values = new ContentValues();
        values.put(phoneNumberIdColumn, id);
        values.put(numberColumn, number);
        values.put(selectedColumn, true);
        database.insert(phoneNumbersTable, null, values);
        values.clear();
    }

    /**
     * The raw bytes go to a BLOB column. partsBackupId should name a backup id so that
     * queryBackupPage's LEFT JOIN attaches this part to it.
     */
    public void insertPart(int partsId, int partsBackupId, String ct, byte[] data, int isPdu) {
        ContentValues values = new ContentValues();
        values.put(partsIdColumn, partsId);
        values.put(ctColumn, ct);
        values.put(dataColumn, data);
        values.put(partsBackupIdColumn, partsBackupId );
        values.put(isPduColumn, isPdu);
        database.insert(partsTable, null, values);
        values.clear();
    }



    /**
     * Removes all three tables. Until createTables runs, every query and insert on this connection
     * fails.
     */
    public void dropTables() {
        database.execSQL("DROP TABLE IF EXISTS " + phoneNumbersTable);
        database.execSQL("DROP TABLE IF EXISTS " + backupsTable);
        database.execSQL("DROP TABLE IF EXISTS " + partsTable);
    }

    /**
     * Example: backups 1 and 2 point at number 5 and backup 3 points at number 9. With only number
     * 5 stored, the result is 2, even if backup 1 has four parts.
     */
    public int countBackups (){

        // Counts distinct backups that have a matching phone number row. The inner GROUP BY gives
        // one row per backup, and the outer COUNT counts those rows. Parts are not joined;
        // queryBackupPage keeps backups without parts too.
        String query = "SELECT COUNT(*) FROM ( SELECT COUNT(" +
                backupsTable +
                "." +
                backupsIdColumn +
                ") FROM " +
                backupsTable +
                " INNER JOIN " +
                phoneNumbersTable +
                " ON " + backupsTable+"."+backupPhoneNumberIdColumn + " = "+ phoneNumbersTable+"."+phoneNumberIdColumn+
                " GROUP BY " + backupsTable+"."+ backupsIdColumn +") t";

        Cursor countCursor = database.rawQuery(query, null);
        // COUNT(*) always returns one row, so -1 is returned only if moveToFirst finds no row.
        int countResult = -1;
        if(countCursor.moveToFirst()){
            countResult = countCursor.getInt(0);
            countCursor.close();
        }
        return countResult;
    }

  /**
   * Returns the same connection the helper uses. Closing it also stops every method here.
   */
  public SQLiteDatabase getDatabase() {
      return database;
  }
}
