/*
 * Answer to /register, carrying the key's context after the status was stored.
 */
package com.fenrovo.testutils.services.api.testutils.model;

public class RegisterResponse {

    private TestContext testContext;

    public TestContext getTestContext() {
        return testContext;
    }

    public void setTestContext(TestContext testContext) {
        this.testContext = testContext;
    }
}
