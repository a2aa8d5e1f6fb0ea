// Stand-in for the core SDK (com.instabug.library), which can't be had: a thin wrapper over an open SQLiteDatabase.
package com.instabug.library.internal.storage.cache.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Each call goes straight to the database; SQL errors are thrown to the caller. */
public class SQLiteDatabaseWrapper {
    private final SQLiteDatabase database;

    public SQLiteDatabaseWrapper(@NonNull SQLiteDatabase database) {
        this.database = database;
    }

    /** The new row id. */
    public long insert(@NonNull String table, @Nullable String nullColumnHack, @Nullable ContentValues values) {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    /** Inserts, replacing any row that clashes on a PRIMARY KEY or UNIQUE column; the row id. */
    public long insertWithOnConflict(@NonNull String table, @Nullable String nullColumnHack, @Nullable ContentValues values) {
        return database.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor query(@NonNull String table, @Nullable String[] columns, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String groupBy, @Nullable String having,
                        @Nullable String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor rawQuery(@NonNull String sql, @Nullable String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /** The number of rows changed. */
    public int update(@NonNull String table, @Nullable ContentValues values, @Nullable String whereClause,
                      @Nullable String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    /** The number of rows deleted. */
    public int delete(@NonNull String table, @Nullable String whereClause, @Nullable String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void execSQL(@NonNull String sql) {
        database.execSQL(sql);
    }
}
