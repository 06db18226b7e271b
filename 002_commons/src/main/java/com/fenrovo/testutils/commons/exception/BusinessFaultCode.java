/*
 * Contract for fault codes: getCode supplies the string BusinessException uses as its message.
 */
package com.fenrovo.testutils.commons.exception;

public interface BusinessFaultCode {

  public String getCode();

}
