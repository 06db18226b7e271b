/*
 * Body of POST /register: the key to record and the status to store for it.
 */
package com.fenrovo.testutils.services.api.testutils.model;

public class RegisterRequest {

    private String key;
    private TestStatus testStatus;

    public RegisterRequest() {
    }

    /**
     * Used by callers; the empty constructor and setters serve JSON binding.
     */
    public RegisterRequest(String key, TestStatus testStatus) {
        this.key = key;
        this.testStatus = testStatus;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public TestStatus getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(TestStatus testStatus) {
        this.testStatus = testStatus;
    }
}
