/*
 * Stand-in for the AWS Kinesis client, which no registry serves: a small working replacement
 * with only the members that EventDispatcher calls. Cognito (sign-in) is not contacted; the
 * credentials are taken and not used. The one shard of each stream is kept in this JVM's memory,
 * where the example and the tests read it back with records(streamName).
 *
 * Answers follow the service's published limits, from what each request holds:
 * - no stream name or no records: the whole request fails with MissingParameter;
 * - over 500 records, or a record with no partition key, a key over 256 characters, or data and
 *   key over 1 MiB: the whole request fails with ValidationError;
 * - past 1 MiB of data and keys within one second, a record fails alone with
 *   ProvisionedThroughputExceededException and is not kept.
 */
package com.amazonaws.services.kinesis;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.kinesis.model.PutRecordsRequest;
import com.amazonaws.services.kinesis.model.PutRecordsRequestEntry;
import com.amazonaws.services.kinesis.model.PutRecordsResult;
import com.amazonaws.services.kinesis.model.PutRecordsResultEntry;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AmazonKinesisClient {
    private static final int MAX_RECORDS = 500;
    private static final int MAX_KEY_LENGTH = 256;
    private static final int MAX_BYTES = 1024 * 1024;
    private static final String SHARD_ID = "shardId-000000000000";

    private static final Map<String, List<StoredRecord>> streams = new HashMap<>();
    private static long sequence = 0;
    private static long windowSecond = 0;
    private static long windowBytes = 0;

    /** One record as the stream keeps it. */
    public static final class StoredRecord {
        public final byte[] data;
        public final String partitionKey;
        public final String sequenceNumber;

        StoredRecord(byte[] data, String partitionKey, String sequenceNumber) {
            this.data = data;
            this.partitionKey = partitionKey;
            this.sequenceNumber = sequenceNumber;
        }
    }

    public AmazonKinesisClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
    }

    public PutRecordsResult putRecords(PutRecordsRequest request) {
        synchronized (streams) {
            List<PutRecordsRequestEntry> entries = request.getRecords();
            if (request.getStreamName() == null || request.getStreamName().isEmpty()) {
                throw error("MissingParameter", "StreamName is required.");
            }
            if (entries == null || entries.isEmpty()) {
                throw error("MissingParameter", "Records is required.");
            }
            if (entries.size() > MAX_RECORDS) {
                throw error("ValidationError", "At most " + MAX_RECORDS + " records per request.");
            }
            for (PutRecordsRequestEntry entry : entries) {
                String key = entry.getPartitionKey();
                if (key == null || key.isEmpty() || key.length() > MAX_KEY_LENGTH || entry.getData() == null
                        || size(entry) > MAX_BYTES) {
                    throw error("ValidationError", "A record has a bad partition key or is too large.");
                }
            }

            List<StoredRecord> stream = streams.computeIfAbsent(request.getStreamName(), k -> new ArrayList<>());
            List<PutRecordsResultEntry> results = new ArrayList<>();
            for (PutRecordsRequestEntry entry : entries) {
                long second = System.currentTimeMillis() / 1000;
                if (second != windowSecond) {
                    windowSecond = second;
                    windowBytes = 0;
                }
                if (windowBytes + size(entry) > MAX_BYTES) {
                    results.add(new PutRecordsResultEntry("ProvisionedThroughputExceededException",
                            "Rate exceeded for shard " + SHARD_ID + "."));
                    continue;
                }
                windowBytes += size(entry);
                ByteBuffer data = entry.getData().duplicate();
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                String sequenceNumber = String.format("%056d", ++sequence);
                stream.add(new StoredRecord(bytes, entry.getPartitionKey(), sequenceNumber));
                results.add(new PutRecordsResultEntry(null, null));
            }
            return new PutRecordsResult(results);
        }
    }

    /** What the stream holds now, oldest first. */
    public static List<StoredRecord> records(String streamName) {
        synchronized (streams) {
            List<StoredRecord> stream = streams.get(streamName);
            return stream == null ? new ArrayList<StoredRecord>() : new ArrayList<StoredRecord>(stream);
        }
    }

    private static int size(PutRecordsRequestEntry entry) {
        return entry.getData().remaining() + entry.getPartitionKey().getBytes(StandardCharsets.UTF_8).length;
    }

    private static AmazonServiceException error(String code, String message) {
        AmazonServiceException e = new AmazonServiceException(message);
        e.setErrorCode(code);
        e.setStatusCode(400);
        e.setErrorType(AmazonServiceException.ErrorType.Client);
        e.setServiceName("AmazonKinesis");
        return e;
    }
}
