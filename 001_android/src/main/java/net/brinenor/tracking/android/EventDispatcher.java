package net.brinenor.tracking.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.retry.PredefinedRetryPolicies;
import com.amazonaws.services.kinesis.AmazonKinesisClient;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * To send stored records to Amazon Kinesis.
 */
/* package */ final class EventDispatcher implements Task {
    private final Context context;
    private final ConfigLoader configLoader;
    private EventDatabase database;

    // Amazon Kinesis objects.
    private AmazonKinesisClient kinesisClient;
    private String streamName;

    // Cognito credential.
    private static final String accountId = "YOUR_AWS_ACCOUNT_ID";
    private static final String identityPoolId = "YOUR_IDENTITY_POOL_ID";
    private static final String roleArn = "YOUR_UNAUTH_ROLE_ARN";

    /**
     * Codes treated as permanent request errors; records failing with them are dropped instead of
     * kept.
     */
    private static final String[] ERROR_CODES = new String[] {
            "ValidationError", "MissingParameter", "MissingAction",
            "MalformedQueryString", "InvalidQueryParameter",
            "InvalidParameterValue", "InvalidParameterCombination"
    };

    /**
     * Construct object.
     *
     * @param configLoader The app configuration loader.
     */
    /*package*/ EventDispatcher(Context context, ConfigLoader configLoader) {
        this.context = context;
        this.configLoader = configLoader;
        this.database = EventDatabase.getInstance(context);

        // Initialize Cognito and Amazon Kinesis.
        CognitoCredentialsProvider credProvider = new CognitoCredentialsProvider(
                accountId, identityPoolId, roleArn, "", Regions.US_EAST_1);
        kinesisClient = new AmazonKinesisClient(credProvider);
        kinesisClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        streamName = Tracking.streamName();
    }

    /**
     * Check whether to retry or not.
     * If error code is not in ERROR_CODES, it means temporal error occurred.
     * In this case, it should be retried.
     *
     * @param ex The exception.
     * @return If should retry, return true.
     */
    private static boolean shouldRetry(AmazonServiceException ex) {
        String errorCode = ex.getErrorCode();
        for (String code : ERROR_CODES) {
            // Case-insensitive match; a null error code matches nothing and counts as retryable.
            if (code.equalsIgnoreCase(errorCode)) return false;
        }
        return true;
    }

    @Override
    public final void execute() {
        // Reading, sending and deleting share one transaction, which commits only if some row was
        // deleted.
        database.runTransaction(new EventDatabase.TransactionTask() {
            @Override
            public final boolean execute(SQLiteDatabase db) {
                // First, load records from SQLite.
                List<PendingRecord> records = new ArrayList<PendingRecord>();

                // Loads every stored record into one batch.
                Cursor cursor = db.query("records", null, null, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
                        records.add(new PendingRecord(id, data));
                    }
                    cursor.close();
                }

                if (records.isEmpty()) {
                    Logger.logDebug("No events.");
                    // Returning false skips the commit; nothing changed anyway.
                    return false;
                }
                Logger.logDebug("Dispatch " + records.size() + " records.");

                boolean deleted = false;
                PutRecordsRequest request = null;
                try {
                    // Get Android advertising id. This may take some time.
                    Future<String> adIdFuture = AdIdFetcher.getInstance().fetchAdvertisingId(context);
                    // Blocks until the fetcher's worker finishes; with limit ad tracking on, this
                    // throws and the catch drops all records.
                    String adId = adIdFuture.get();

                    // Get the application configuration information.
                    // This network access may take some time.
                    AppConfig appConfig = configLoader.loadConfig(adId);

                    // Check whether the app is the optout state or not.
                    if (appConfig.optedOut) {
                        // Opting out throws, so the catch drops every stored record.
                        throw new IllegalStateException("App is optout.");
                    }

                    // Set metadata.
                    // The metadata is a part of query string.
                    // And it should be the end of all params.
                    // Insert the metadata to every records.
                    List<PutRecordsRequestEntry> entries = new ArrayList<PutRecordsRequestEntry>(records.size());
                    // Taken once so the whole batch shares them, e.g. local 1000 with offset 30
                    // gives _c 1030 and _k 1000.
                    long serverTimestamp = System.currentTimeMillis() / 1000 + appConfig.offsetSeconds;
                    long localTimestamp = System.currentTimeMillis() / 1000;
                    for (PendingRecord record : records) {
                        // Only the in-memory copy is stamped; the row keeps its original bytes, so
                        // a kept record gets fresh metadata on retry.
                        record.stampMetadata(adId, serverTimestamp, localTimestamp);

                        // add the record.
                        entries.add(new PutRecordsRequestEntry()
                                .withData(ByteBuffer.wrap(record.data))
                                .withPartitionKey(adId));
                    }

                    // Dispatch the records.
                    request = new PutRecordsRequest().withRecords(entries).withStreamName(streamName);
                    PutRecordsResult result = kinesisClient.putRecords(request);

                    // Parse the result.
                    for (int i = 0; i < result.getRecords().size(); i++) {
                        // Result entries follow request order, so index i maps back to
                        // records.get(i).
                        PutRecordsResultEntry resultEntry = result.getRecords().get(i);
                        if (TextUtils.isEmpty(resultEntry.getErrorCode())) {
                            // Delete from db if success.
                            PendingRecord record = records.get(i);
                            Logger.logDebug("Delete sent record which id is " + record.id + ".");
                            db.delete("records", "_id = ?", new String[] { String.valueOf(record.id) });
                            // Any single success commits the transaction; failed entries stay
                            // stored for the next dispatch.
                            deleted = true;

                        } else {
                            // Warn if failed.
                            Logger.logWarning("Failed to put record. " + resultEntry.getErrorCode() + ", " + resultEntry.getErrorMessage());
                        }
                    }

                    Logger.logDebug("Finished.");

                } catch (Exception e) {
                    // Error occurred, keep the records for retry or drop them.
                    Logger.logError("Failed to dispatch records", e);

                    boolean drop = false;
                    if (e instanceof AmazonClientException) {
                        // The SDK's default retry condition is asked first; if it declines,
                        // service errors outside ERROR_CODES are still kept.
                        if (PredefinedRetryPolicies.DEFAULT_RETRY_CONDITION.shouldRetry(
                                request, (AmazonClientException)e, 1)) {
                            Logger.logWarning("Keep unsent records.");
                        } else if ((e instanceof AmazonServiceException) &&
                                shouldRetry((AmazonServiceException) e)) {
                            Logger.logWarning("Keep unsent records.");
                        } else {
                            drop = true;
                        }
                    } else {
                        // Any exception not from the AWS client, such as opt-out or ad id and
                        // config failures, drops the records.
                        drop = true;
                    }

                    if (drop) {
                        Logger.logWarning("Drop unsent records.");
                        // Deletes every row in the table, not only those in this batch.
                        db.delete("records", null, null);
                        deleted = true;
                    }
                }

                return deleted;
            }
        });
    }

    static final class PendingRecord {
        final int id;
        byte[] data;

        PendingRecord(int id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        /**
         * Metadata goes after the event's own params, so "_t", "_c" and "_k" always come last in
         * each query.
         */
        final void stampMetadata(String adId, long serverTimestamp, long localTimestamp) {
            // Insert the metadata to every records.
            // The metadata is a part of query string.
            // And it should be the end of all params.
            data = new QueryBuilder(new String(data))
                    .addIfNotEmpty("_t", adId)
                    .addLong("_c", serverTimestamp)
                    .addLong("_k", localTimestamp)
                    .toQueryString().getBytes();
        }
    }
}
