/*
 * Stages two phone numbers and four backups, one of them with two parts, into a fresh
 * SmsBackupDbHelper. It then checks countBackups, queryBackupPage and deletePhoneNumber against
 * that data. queryBackupPage(offset, limit) counts its offset and limit in backups, not rows. It
 * returns one row for each part of each backup in the page, so a backup with two parts fills two
 * rows.
 */
package com.belrora.leonardocezary.smsimporter.database;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Paging, counting and deleting a number in the staging database. */
@RunWith(RobolectricTestRunner.class)
public class SmsBackupDbHelperTest {

    /** Backups 1 to 4: 1, 3 and 4 of number 1, 2 of number 2; backup 3 has two parts. */
    private static SmsBackupDbHelper staged() {
        SmsBackupDbHelper db = new SmsBackupDbHelper(RuntimeEnvironment.getApplication(), "test.db");
        db.insertPhoneNumber(1, "+111");
        db.insertPhoneNumber(2, "+222");
        int[] numbers = {1, 2, 1, 1};
        for (int id = 1; id <= 4; id++) {
            // numbers[id - 1] is the number id of backup id, and the address string is chosen to
            // match it.
            db.insertBackup(id, numbers[id - 1], numbers[id - 1] == 1 ? "+111" : "+222", "1000", "b" + id, "1", "1", 0, 0);
            // Each backup gets one text part whose id equals the backup's id and whose data is the
            // single byte id.
            db.insertPart(id, id, "text/plain", new byte[]{(byte) id}, 1);
        }
        // Part 5 also belongs to backup 3, which is the only backup with two parts.
        db.insertPart(5, 3, "image/png", new byte[]{9}, 0);
        return db;
    }

    private static List<String> ids(Cursor cursor) {
        List<String> ids = new ArrayList<>();
        while (cursor.moveToNext()) {
            // Each row becomes "backup:content type", so a test can see both which backup and
            // which part it holds.
            ids.add(cursor.getString(cursor.getColumnIndex("backups_id")) + ":" + cursor.getString(cursor.getColumnIndex("ct")));
        }
        cursor.close();
        return ids;
    }

    @Test
    public void aPageCountsBackupsAndHoldsEachOfItsParts() {
        SmsBackupDbHelper db = staged();

        assertEquals(4, db.countBackups());
        // Offset 2 skips backups 1 and 2, and limit 1 takes backup 3, which gives both of its
        // parts.
        assertEquals("[3:text/plain, 3:image/png]", ids(db.queryBackupPage(2, 1)).toString());
        // Offset 1 and limit 2 cover backups 2 and 3, which makes three rows from two backups.
        assertEquals("[2:text/plain, 3:text/plain, 3:image/png]", ids(db.queryBackupPage(1, 2)).toString());
        // A limit of -1 takes every backup, giving five part rows for four backups.
        assertEquals(5, ids(db.queryBackupPage(0, -1)).size());
    }

    @Test
    public void deletingANumberLeavesTheOtherNumbersBackupsInThePages() {
        SmsBackupDbHelper db = staged();

        // Number 1 owns backups 1, 3 and 4, so only backup 2 and its part remain.
        db.deletePhoneNumber(1);

        assertEquals(1, db.countBackups());
        assertEquals("[2:text/plain]", ids(db.queryBackupPage(0, db.countBackups())).toString());
    }
}
