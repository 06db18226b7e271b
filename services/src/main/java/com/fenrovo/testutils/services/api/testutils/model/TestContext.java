/*
 * The server's record of one key, returned by both routes; registering again updates the same
 * instance.
 */
package com.fenrovo.testutils.services.api.testutils.model;

public class TestContext {

    private String key;
    private TestStatus status;
    /** Epoch milliseconds of the last registration. */
    private long timestamp;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public TestStatus getStatus() {
        return status;
    }

    public void setStatus(TestStatus status) {
        this.status = status;
    }

    /**
     * The server compares this with the current time, and a value over 30 s old makes /check
     * answer null.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
