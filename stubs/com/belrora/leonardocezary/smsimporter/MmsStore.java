package com.belrora.leonardocezary.smsimporter;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the phone's MMS store (the provider behind content://mms), which Robolectric does
 * not have: each inserted row gets a new id and is kept under its URI, and a part's data goes to a
 * file of its own, written through the part's URI as on the phone.
 */
public class MmsStore extends ContentProvider {
    private final AtomicLong ids = new AtomicLong();
    /** The rows in the order they came, by the URI that each insert returned. */
    public final Map<Uri, ContentValues> rows = Collections.synchronizedMap(new LinkedHashMap<Uri, ContentValues>());

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ids.incrementAndGet());
        rows.put(row, new ContentValues(values));
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    /** The data written for a part, or null when none was. */
    public byte[] data(Uri partUri) throws Exception {
        File file = file(partUri);
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "mms" + uri.getPath().replace('/', '_'));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
