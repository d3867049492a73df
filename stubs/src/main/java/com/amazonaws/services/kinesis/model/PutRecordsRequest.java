/*
 * Stand-in for the Kinesis client's model class (no registry serves the Kinesis client): only
 * the members that EventDispatcher calls. It extends the real AWS core request type, which the
 * SDK's retry condition takes.
 */
package com.amazonaws.services.kinesis.model;

import com.amazonaws.AmazonWebServiceRequest;

import java.util.List;

public class PutRecordsRequest extends AmazonWebServiceRequest {
    private List<PutRecordsRequestEntry> records;
    private String streamName;

    public PutRecordsRequest withRecords(List<PutRecordsRequestEntry> records) {
        this.records = records;
        return this;
    }

    public PutRecordsRequest withStreamName(String streamName) {
        this.streamName = streamName;
        return this;
    }

    public List<PutRecordsRequestEntry> getRecords() {
        return records;
    }

    public String getStreamName() {
        return streamName;
    }
}
