/*
 * Unchecked base exception for this client: the receiver throws it for an unsupported status and
 * wraps any other failure in it.
 */
package com.fenrovo.testutils.client.exception;

public class TestUtilsException extends RuntimeException {

    public TestUtilsException() {

        super();
    }

    public TestUtilsException(final String message) {

        super(message);
    }

    public TestUtilsException(final String message, final Throwable cause) {

        super(message, cause);
    }

    public TestUtilsException(final Throwable cause) {

        super(cause);
    }

}
