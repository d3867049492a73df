/*
 * Keeps pending records in a single SQLite table and runs caller-supplied work against it inside a
 * transaction, through one shared instance.
 */
package net.brinenor.tracking.android;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * To store and load records.
 */
/* package */ final class EventDatabase extends SQLiteOpenHelper {
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "nex8tracking.db";

    // Singleton instance.
    private static EventDatabase instance = null;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    private EventDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Get self instance.
     *
     * @return self instance.
     */
    /*package*/ static synchronized EventDatabase getInstance(Context context) {
        // Built once; later calls return the first instance and ignore the context they pass.
        if (instance == null) {
            instance = new EventDatabase(context);
        }
        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Each record is an opaque blob, and the autoincrement _id gives each row a key to delete
        // it by.
        db.execSQL("CREATE TABLE records (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "data BLOB NOT NULL" +
                ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Run the task in a transaction and commit it if the task returns true.
     */
    /*package*/ final void runTransaction(TransactionTask task) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // The transaction commits only when the task returns true; returning false or throwing
            // rolls back everything the task did.
            boolean complete = task.execute(db);
            if (complete) {
                Logger.logDebug("commit.");
                db.setTransactionSuccessful();
            }

        } catch (SQLException e) {
            // An SQLException is logged and not rethrown, which leaves the transaction
            // uncommitted; other runtime exceptions propagate after endTransaction runs in
            // finally.
            Logger.logWarning("SQL error.", e);

        } finally {
            db.endTransaction();
        }
    }

    interface TransactionTask {
        boolean execute(SQLiteDatabase db);
    }
}
