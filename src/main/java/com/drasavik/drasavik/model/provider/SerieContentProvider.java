package com.drasavik.drasavik.model.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.drasavik.drasavik.Constants;

/**
 * Provider for the sync authority (Constants.ACCOUNT_AUTHORITY). Nothing reads or writes through
 * it: its URIs only carry change notifications. A change to one serie is notified on
 * CONTENT_URI + "/" + serieId, and observers registered on CONTENT_URI with descendants read the
 * id back from the last path segment. The sync framework also needs a provider for the
 * authority before it runs the sync adapter.
 */
public class SerieContentProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://" + Constants.ACCOUNT_AUTHORITY + "/series");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
