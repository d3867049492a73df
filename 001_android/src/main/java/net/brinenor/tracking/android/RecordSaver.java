/*
 * Stores one record's bytes as a row in the records table of EventDatabase when run as a Task. A
 * record that would not fit within the size limit is logged and not stored.
 */
package net.brinenor.tracking.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

final class RecordSaver implements Task {
    /**
     * Byte limit shared by the stored record and the parameters added to it when it is sent.
     */
    private static final int MAX_RECORD_SIZE = 51200;

    private final Record record;
    private EventDatabase database;

    RecordSaver(Context context, Record record) {
        this.record = record;
        this.database = EventDatabase.getInstance(context);
    }

    @Override
    public final void execute() {
        // Serialises once, so the same bytes are both measured and inserted.
        final byte[] data = this.record.toBytes();
        final int size = data.length;

        // Leave room for the parameters added when the record is sent.
        if (RecordSaver.MAX_RECORD_SIZE - QueryBuilder.estimateSize() > size) {
            // The insert runs through the database's runTransaction helper and not directly on a
            // connection.
            this.database.runTransaction(new EventDatabase.TransactionTask() {
                @Override
                public final boolean execute(SQLiteDatabase database) {
                    Logger.logDebug("Save " + size + "bytes data.");
                    Logger.logDebug(RecordSaver.this.record.toString());

                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    database.insert("records", null, values);

                    return true;
                }
            });
        } else {
            Logger.logWarning("Record size is too large. " + size);
        }
    }
}
