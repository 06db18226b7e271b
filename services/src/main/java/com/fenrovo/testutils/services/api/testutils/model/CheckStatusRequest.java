/*
 * Body of POST /check, naming the key to look up; the no-argument constructor lets JSON binding
 * create it.
 */
package com.fenrovo.testutils.services.api.testutils.model;

public class CheckStatusRequest {

    private String key;

    public CheckStatusRequest() {
    }

    public CheckStatusRequest(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
