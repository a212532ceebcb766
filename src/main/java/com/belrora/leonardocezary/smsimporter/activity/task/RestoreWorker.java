package com.belrora.leonardocezary.smsimporter.activity.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.belrora.leonardocezary.smsimporter.database.SmsBackupDbHelper;
import com.belrora.leonardocezary.smsimporter.model.MmsPart;

import java.io.OutputStream;

/**
 * Writes one chunk of the staged backups into the phone's message store: each SMS into
 * Telephony.Sms, each MMS (its rows share backups_id, one row a part) into Telephony.Mms with its
 * parts and addresses. Each message written is counted through the manager.
 */
public class RestoreWorker implements Runnable
{
    private SmsBackupDbHelper database;
    private Context context;
    private TaskManager manager;
    private int end;
    private int offset;
    private int limit;

    public void setDatabase(SmsBackupDbHelper database)
    {
        this.database = database;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    public void setManager(TaskManager manager)
    {
        this.manager = manager;
    }

    /**
     * The index just past this chunk's last message.
     */
    public void setEnd(int end)
    {
        this.end = end;
    }

    public int getEnd()
    {
        return end;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    /**
     * -1 takes every message from the offset on.
     */
    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    @Override
    public void run()
    {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = database.queryBackupPage(offset, limit);
        try
        {
            boolean more = c.moveToFirst();
            while (more)
            {
                if (c.getInt(c.getColumnIndex("is_mms")) == 1)
                {
                    more = restoreMms(resolver, c);
                }
                else
                {
                    restoreSms(resolver, c);
                    more = c.moveToNext();
                }
                manager.messageRestored();
            }
        }
        finally
        {
            c.close();
        }
    }

    private void restoreSms(ContentResolver resolver, Cursor c)
    {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, c.getString(c.getColumnIndex("address")));
        values.put(Telephony.Sms.BODY, c.getString(c.getColumnIndex("body")));
        values.put(Telephony.Sms.DATE, c.getLong(c.getColumnIndex("date")));
        values.put(Telephony.Sms.TYPE, c.getInt(c.getColumnIndex("type")));
        values.put(Telephony.Sms.READ, c.getInt(c.getColumnIndex("read")));
        resolver.insert(Telephony.Sms.CONTENT_URI, values);
    }

    /**
     * Writes the MMS at the cursor and its parts, which are the rows that follow with the same
     * backups_id; returns whether a row is left after them.
     */
    private boolean restoreMms(ContentResolver resolver, Cursor c)
    {
        int backupId = c.getInt(c.getColumnIndex("backups_id"));
        boolean sent = "2".equals(c.getString(c.getColumnIndex("type")));

        ContentValues values = new ContentValues();
        // The MMS store keeps its dates in seconds.
        values.put(Telephony.Mms.DATE, c.getLong(c.getColumnIndex("date")) / 1000);
        values.put(Telephony.Mms.MESSAGE_BOX, sent ? Telephony.Mms.MESSAGE_BOX_SENT : Telephony.Mms.MESSAGE_BOX_INBOX);
        values.put(Telephony.Mms.READ, c.getInt(c.getColumnIndex("read")));
        // m-send-req for a sent message, m-retrieve-conf for a received one
        values.put(Telephony.Mms.MESSAGE_TYPE, sent ? 128 : 132);
        values.put(Telephony.Mms.CONTENT_TYPE, "application/vnd.wap.multipart.related");
        values.put(Telephony.Mms.SEEN, 1);
        Uri mmsUri = resolver.insert(Telephony.Mms.CONTENT_URI, values);
        String messageId = mmsUri.getLastPathSegment();

        // Several numbers stand in one address, split by ';'. 151 is a recipient, 137 the sender.
        for (String address : c.getString(c.getColumnIndex("address")).split(";"))
        {
            ContentValues addr = new ContentValues();
            addr.put(Telephony.Mms.Addr.MSG_ID, messageId);
            addr.put(Telephony.Mms.Addr.ADDRESS, address);
            addr.put(Telephony.Mms.Addr.TYPE, sent ? 151 : 137);
            addr.put(Telephony.Mms.Addr.CHARSET, 106);
            resolver.insert(Uri.parse("content://mms/" + messageId + "/addr"), addr);
        }

        boolean more;
        do
        {
            restorePart(resolver, c, messageId);
            more = c.moveToNext();
        }
        while (more && c.getInt(c.getColumnIndex("backups_id")) == backupId);
        return more;
    }

    private void restorePart(ContentResolver resolver, Cursor c, String messageId)
    {
        String ct = c.getString(c.getColumnIndex("ct"));
        byte[] data = c.getBlob(c.getColumnIndex("data"));
        if (ct == null || data == null)
        {
            return;
        }
        Uri partsUri = Uri.parse("content://mms/" + messageId + "/part");
        ContentValues part = new ContentValues();
        part.put(Telephony.Mms.Part.MSG_ID, messageId);
        part.put(Telephony.Mms.Part.CONTENT_TYPE, ct);
        if (ct.startsWith("text/plain"))
        {
            MmsPart text = new MmsPart();
            text.setText(data, c.getInt(c.getColumnIndex("is_pdu")) == 1);
            part.put(Telephony.Mms.Part.CHARSET, 106);
            part.put(Telephony.Mms.Part.TEXT, text.getText());
            resolver.insert(partsUri, part);
            return;
        }
        // The store keeps a binary part's bytes in a file of its own, written through the part's URI.
        Uri partUri = resolver.insert(partsUri, part);
        try
        {
            OutputStream out = resolver.openOutputStream(partUri);
            out.write(data);
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
