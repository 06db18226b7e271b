/*
 * Unchecked exception holding a BusinessFaultCode, whose code string becomes the message, and
 * optional parameters; after the one-argument constructor, getParams returns null.
 */
package com.fenrovo.testutils.commons.exception;

public class BusinessException extends RuntimeException {

  private BusinessFaultCode faultCode;

  private Object[] params;

  public BusinessException(BusinessFaultCode faultCode) {
    super(faultCode.getCode());
    this.faultCode = faultCode;
  }

  public BusinessException(BusinessFaultCode faultCode, Object... params) {
    super(faultCode.getCode());
    this.faultCode = faultCode;
    this.params = params;
  }

  public BusinessFaultCode getFaultCode() {
    return faultCode;
  }

  public Object[] getParams() {
    return params;
  }

}
