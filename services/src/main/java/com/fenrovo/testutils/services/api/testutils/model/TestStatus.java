/*
 * Status a key is registered with: still running or finished.
 */
package com.fenrovo.testutils.services.api.testutils.model;

public enum TestStatus {
    RUNNING,
    FINISHED
}
