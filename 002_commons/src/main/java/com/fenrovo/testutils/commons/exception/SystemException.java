/*
 * Unchecked exception with message, cause and combined constructors; the earlier sender throws it
 * on a second concurrent control.
 */
package com.fenrovo.testutils.commons.exception;

public class SystemException extends RuntimeException {

  public SystemException(String message) {
    super(message);
  }

  public SystemException(Throwable cause) {
    super(cause);
  }

  public SystemException(String message, Throwable cause) {
    super(message, cause);
  }

}
