/*
 * Stand-in for the Kinesis client's model class (no registry serves the Kinesis client): one
 * entry per request record, in request order.
 */
package com.amazonaws.services.kinesis.model;

import java.util.List;

public class PutRecordsResult {
    private final List<PutRecordsResultEntry> records;

    public PutRecordsResult(List<PutRecordsResultEntry> records) {
        this.records = records;
    }

    public List<PutRecordsResultEntry> getRecords() {
        return records;
    }
}
