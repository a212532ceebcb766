package com.belrora.leonardocezary.smsimporter.activity.backup;

import android.database.Cursor;

import com.belrora.leonardocezary.smsimporter.activity.ConvertActivity;
import com.belrora.leonardocezary.smsimporter.model.MmsPart;
import com.belrora.leonardocezary.smsimporter.xml.SmsRecord;
import com.belrora.leonardocezary.smsimporter.xml.SmsXmlWriter;
import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes one page of the backup database to the XML writer. SMS rows are written one by one; MMS
 * rows come as one row per part and are grouped by backups_id before each message is written.
 */
public class SmsConverter
{
    private SmsBackupDbHelper database;
    private ConvertActivity.RestoreTask callback;
    private SmsXmlWriter writer;
    private int totalCount;


    public SmsConverter(SmsBackupDbHelper database, int totalCount, SmsXmlWriter writer, ConvertActivity.RestoreTask callback)
    {
        this.database = database;
        this.totalCount = totalCount;
        this.writer = writer;
        this.callback = callback;
    }


    /**
     * Copies every column of the current row under its column name; blobs stay bytes, all other
     * types are read as strings.
     */
    private void copyRow(Cursor cursor, SmsRecord m)
    {
        String[] columnNames = cursor.getColumnNames();

        int length = columnNames.length;

        for (int i = 0; i < length; i++)
        {
            if (cursor.getType(i) == Cursor.FIELD_TYPE_BLOB)
            {
                m.put(columnNames[i], cursor.getBlob(i));
            }
            else
            {
                m.put(columnNames[i], cursor.getString(i));
            }
        }
    }

    /**
     * Converts one page of the backup database to the XML backup file.
     *
     * @param offset how many backups come before the page
     * @param limit  how many backups the page holds
     */
    public void convert(int offset, int limit)
    {

        SmsRecord m;
        Cursor c = database.queryBackupPage(offset, limit);

        try
        {
            // Placeholder only; the first row of a non-empty page replaces it.
            int backupDbId = -1;
            int writtenCount = 0;
            boolean previousWasMms = false;
            List<MmsPart> parts = new ArrayList<>();

            // With totalCount under 5, progress is reported after every row; otherwise only when
            // the written count is a multiple of 5.
            boolean updateEvery5 = totalCount >= 5;

            if (c.moveToFirst())
            {
                backupDbId = c.getInt(c.getColumnIndex("backups_id")); // save the first backup db id

                while (true)
                {
                    m = new SmsRecord();

                    copyRow(c, m);

                    int currentBackupDbId = m.getAsInteger("backups_id");
                    boolean isPdu = (c.getInt(c.getColumnIndex("is_pdu")) == 1);
                    boolean isMms = (c.getInt(c.getColumnIndex("is_mms")) == 1);

                    // the MMS collected so far has ended, so write it out first
                    if (!isMms && previousWasMms)
                    {
                        // need to move to previous so we add the proper headers to the file

                        m = new SmsRecord();

                        // The headers come from the last row of the finished MMS, so the cursor
                        // steps back one row, copies it, then steps forward again to the current
                        // row.
                        c.moveToPrevious();

                        copyRow(c, m);

                        if ((c.getInt(c.getColumnIndex("is_mms")) == 1))
                        {
                            writer.writeMms(m, parts);

                            // A fresh list starts the next message so its parts do not mix with
                            // those already written.
                            parts = new ArrayList<>();

                            writtenCount++;
                        }

                        // reset *everything*

                        previousWasMms = false;

                        m = new SmsRecord();

                        c.moveToNext();

                        copyRow(c, m);
                    }

                    if (isMms)
                    {
                        // Rows sharing backups_id with the previous row are further parts of the
                        // same MMS.
                        if (currentBackupDbId == backupDbId)
                        {
                            MmsPart part = new MmsPart();
                            String ct = m.getAsString("ct");
                            part.setContentType(ct);
                            // Text parts may be PDU-encoded, so the is_pdu flag goes with them;
                            // other content types keep their raw bytes. A null ct is the row of a
                            // message without parts, and adds none.
                            if (ct != null && ct.startsWith("text/plain"))
                            {
                                part.setText(m.getAsByteArray("data"), isPdu);
                            }
                            else
                            {
                                part.setData(m.getAsByteArray("data"));
                            }
                            if (ct != null) parts.add(part);
                        }
                        else
                        {
                            // this is a new row id

                            if(currentBackupDbId > backupDbId)
                            {
                                m = new SmsRecord();

                                // A higher id starts a new MMS. The previous row still holds the
                                // finished message's headers, so it is re-read to write that
                                // message before this row's part begins a new list.
                                c.moveToPrevious();

                                copyRow(c, m);
                                // write the snippet mms to file with the parts

                                if ((c.getInt(c.getColumnIndex("is_mms")) == 1))
                                {
                                    writer.writeMms(m, parts);

                                    parts = new ArrayList<>();

                                    writtenCount++;
                                }

                                m = new SmsRecord();

                                c.moveToNext();

                                copyRow(c, m);

                                // create a new mms part for the actual mms data

                                MmsPart part = new MmsPart();
                                String ct = m.getAsString("ct");
                                part.setContentType(ct);
                                if (ct != null && ct.startsWith("text/plain"))
                                {
                                    part.setText(m.getAsByteArray("data"), isPdu);
                                }
                                else
                                {
                                    part.setData(m.getAsByteArray("data"));
                                }
                                if (ct != null) parts.add(part);
                            }
                            // rows with a lower id are skipped
                        }

                        // The last row of the page flushes the pending MMS, because no later row
                        // will trigger the write.
                        if (c.isLast())
                        {
                            if ((c.getInt(c.getColumnIndex("is_mms")) == 1))
                            {
                                writer.writeMms(m, parts);

                                parts = new ArrayList<>();

                                writtenCount++;
                            }
                        }

                        // Remembering the id and the pending MMS lets the next SMS row write that
                        // message first.
                        backupDbId = currentBackupDbId;
                        previousWasMms = true;
                    }
                    else
                    {
                        // plain SMS row: drop the helper columns and write it

                        m.remove("backups_id");
                        // Helper columns are removed so only SMS fields reach the writer; locked
                        // and date_sent are always written as "0".
                        m.remove("is_pdu");
                        m.remove("is_mms");
                        m.remove("is_real_mms");
                        m.remove("ct");
                        m.remove("data");
                        m.put("locked", "0");
                        m.put("date_sent", "0");

                        // The pattern is formatted in the device's default locale.
                        DateFormat formatter = new SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa");

                        // we always want a raw date... if it's missing, use the current time
                        Date raw = new Date();

                        // if it's there, use it!
                        if (m.getAsLong("date") != null) raw = new Date(m.getAsLong("date"));

                        m.put("readable_date", formatter.format(raw));
                        m.put("contact_name", "(Unknown)");

                        writer.writeSms(m);

                        writtenCount++;
                    }

                    // update the total done
                    if (updateEvery5 && (writtenCount % 5 == 0) || !updateEvery5)
                    {
                        callback.reportProgress((writtenCount * 100) / totalCount);
                    }

                    if (!c.moveToNext()) break;
                }
            }

            // 100 is reported after every page, including an empty one.
            callback.reportProgress(100);
        }
        finally
        {
            // An error reaches the caller, which must not take a page cut short for a whole one.
            c.close();
        }
    }
}
