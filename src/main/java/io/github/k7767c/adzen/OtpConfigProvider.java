/*
 * Answers any query with a one-row cursor whose enabled column is 1 when the code flag in the
 * independent_v1 preferences is set and 0 otherwise, including when it is unset.
 */
package io.github.k7767c.adzen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;

/** Read-only provider telling the system whether OTP copying is enabled; only the system UID or this app may query it. */
public final class OtpConfigProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "vnd.android.cursor.item/vnd.adzen.otp"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // The caller's UID comes from Binder. Queries made from inside this process carry myUid
        // and pass; every other non-system caller gets a SecurityException. The uri, projection
        // and selection are ignored.
        if (Binder.getCallingUid() != Process.SYSTEM_UID && Binder.getCallingUid() != Process.myUid()) throw new SecurityException("System OTP config only"); MatrixCursor cursor = new MatrixCursor(new String[]{"enabled"});
        cursor.addRow(new Object[]{getContext().getSharedPreferences("independent_v1", Context.MODE_PRIVATE).getBoolean("code", false) ? 1 : 0});
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
