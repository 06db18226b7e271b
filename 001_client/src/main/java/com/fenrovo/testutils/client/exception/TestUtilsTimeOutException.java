/*
 * Unchecked subtype of TestUtilsException that the receiver throws when a required wait runs out
 * of time, so callers can catch timeouts apart from other failures.
 */
package com.fenrovo.testutils.client.exception;

public class TestUtilsTimeOutException extends TestUtilsException {

    public TestUtilsTimeOutException() {

        super();
    }

    public TestUtilsTimeOutException(final String message) {

        super(message);
    }

    public TestUtilsTimeOutException(final String message, final Throwable cause) {

        super(message, cause);
    }

    public TestUtilsTimeOutException(final Throwable cause) {

        super(cause);
    }

}
