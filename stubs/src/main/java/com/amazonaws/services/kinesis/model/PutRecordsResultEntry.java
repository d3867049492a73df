/*
 * Stand-in for the Kinesis client's model class (no registry serves the Kinesis client): the
 * answer for one record, either a sequence number or an error code and message.
 */
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {
    private final String sequenceNumber;
    private final String shardId;
    private final String errorCode;
    private final String errorMessage;

    public PutRecordsResultEntry(String sequenceNumber, String shardId, String errorCode, String errorMessage) {
        this.sequenceNumber = sequenceNumber;
        this.shardId = shardId;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getSequenceNumber() {
        return sequenceNumber;
    }

    public String getShardId() {
        return shardId;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
