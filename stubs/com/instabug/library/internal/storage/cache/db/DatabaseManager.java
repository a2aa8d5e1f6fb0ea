// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK database, a SQLiteOpenHelper over the context
// given to Instabug.build. The schema is in DatabaseSchema.
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.instabug.library.Instabug;

import java.util.ArrayList;
import java.util.List;

/**
 * One manager per application context: getInstance() builds a new one (and closes the old) when
 * Instabug was built with another context since, e.g. a new test Application. Foreign keys are on.
 */
public final class DatabaseManager {
    private static DatabaseManager instance;

    private final Context context;
    private final SQLiteOpenHelper helper;

    private DatabaseManager(@NonNull Context context) {
        this.context = context;
        this.helper = new Helper(context);
    }

    /** @throws IllegalStateException when Instabug has no application context yet. */
    @NonNull
    public static synchronized DatabaseManager getInstance() {
        Context context = Instabug.getApplicationContext();
        if (context == null) {
            throw new IllegalStateException("No application context: Instabug.build(context) was not called");
        }
        if (instance == null || instance.context != context) {
            if (instance != null) instance.helper.close();
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    /** The open database; it stays open, callers do not close it. */
    @NonNull
    public SQLiteDatabaseWrapper openDatabase() {
        return new SQLiteDatabaseWrapper(helper.getWritableDatabase());
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DatabaseSchema.DATABASE_NAME, null, DatabaseSchema.VERSION);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : DatabaseSchema.CREATE_TABLES) {
                db.execSQL(statement);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            recreate(db);
        }

        private void recreate(SQLiteDatabase db) {
            List<String> tables = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata' ORDER BY rowid",
                    null)) {
                while (cursor.moveToNext()) tables.add(cursor.getString(0));
            }
            // Newest first, so tables that reference others go before them.
            for (int i = tables.size() - 1; i >= 0; i--) db.execSQL("DROP TABLE IF EXISTS " + tables.get(i));
            onCreate(db);
        }
    }
}
