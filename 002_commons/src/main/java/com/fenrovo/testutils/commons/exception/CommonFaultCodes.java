/*
 * Built-in fault codes, each carrying the dotted code string that BusinessException uses as its
 * message.
 */
package com.fenrovo.testutils.commons.exception;

public enum CommonFaultCodes implements BusinessFaultCode {

  // SYSTEM ERROR CODES
  SYSTEM_INTERNAL_ERROR("error.system.internal"),
  VALIDATION_ERROR("error.system.validation");

  private final String code;

  CommonFaultCodes(String code) {
    this.code = code;
  }

  @Override
  public String getCode() {
    return this.code;
  }
}
