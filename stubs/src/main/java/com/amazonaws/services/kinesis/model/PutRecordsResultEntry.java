/*
 * Stand-in for the Kinesis client's model class (no registry serves the Kinesis client): the
 * answer for one record, with an error code and message when it was not put.
 */
package com.amazonaws.services.kinesis.model;

public class PutRecordsResultEntry {
    private final String errorCode;
    private final String errorMessage;

    public PutRecordsResultEntry(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
