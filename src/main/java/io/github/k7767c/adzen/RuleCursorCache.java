/*
 * Keeps an in-memory copy of the last query result per content URI and rebuilds a cursor from it
 * when a later query fails. save copies every row into plain values and leaves the caller's cursor
 * where it was. fallback refuses to serve the copy when the failure is a security or argument
 * error, and removes that URI's snapshot in that case.
 */
package io.github.k7767c.adzen;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public final class RuleCursorCache {
    /**
     * Keyed by the URI string, one snapshot per URI; each successful save replaces the previous
     * one.
     */
    public static final ConcurrentHashMap<String, Snapshot> snapshots = new ConcurrentHashMap<>();

    public static final class Snapshot {
        public final String[] columns;
        public final ArrayList<Object[]> rows;
        public final Bundle extras;

        public Snapshot(String[] columns, ArrayList<Object[]> rows, Bundle extras) {
            this.columns = columns;
            this.rows = rows;
            this.extras = extras;
        }
    }

    public static void save(Uri uri, Cursor cursor) {
        // 仅缓存同时包含 id 与 feed 列的查询结果
        if (cursor == null || cursor.getColumnIndex("id") < 0
                || cursor.getColumnIndex("feed") < 0) return;
        // The caller keeps using this cursor, so its position is restored in the finally block
        // even if copying fails.
        int position = cursor.getPosition();
        try {
            String[] columns = cursor.getColumnNames().clone();
            ArrayList<Object[]> rows = new ArrayList<>();
            // Moving to -1 first makes the loop start at the first row whatever the caller's
            // position was.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Object[] row = new Object[columns.length];
                for (int index = 0; index < row.length; index++) {
                    switch (cursor.getType(index)) {
                        case Cursor.FIELD_TYPE_NULL -> row[index] = null;
                        case Cursor.FIELD_TYPE_INTEGER -> row[index] = cursor.getLong(index);
                        case Cursor.FIELD_TYPE_FLOAT -> row[index] = cursor.getDouble(index);
                        // Blobs are cloned so the snapshot does not share a byte array with the
                        // cursor.
                        case Cursor.FIELD_TYPE_BLOB -> row[index] = cursor.getBlob(index).clone();
                        default -> row[index] = cursor.getString(index);
                    }
                }
                rows.add(row);
            }
            snapshots.put(uri.toString(), new Snapshot(columns, rows, new Bundle(cursor.getExtras())));
        } catch (RuntimeException ignored) {
        } finally {
            cursor.moveToPosition(position);
        }
    }

    public static Cursor fallback(Uri uri, Throwable error) {
        Throwable current = error;
        // 权限或参数错误时丢弃缓存，不做回退
        for (int depth = 0; current != null && depth++ < 8; current = current.getCause()) {
            if (current instanceof SecurityException || current instanceof IllegalArgumentException) {
                snapshots.remove(uri.toString());
                return null;
            }
        }
        Snapshot snapshot = snapshots.get(uri.toString());
        if (snapshot == null) return null;
        MatrixCursor cursor = new MatrixCursor(snapshot.columns, snapshot.rows.size());
        // Each row array is cloned and extras are copied, so changes made through the returned
        // cursor do not reach the stored snapshot.
        for (Object[] row : snapshot.rows) cursor.addRow(row.clone());
        cursor.setExtras(new Bundle(snapshot.extras));
        return cursor;
    }
}
