package com.welnomex.common.xml;

/**
 * Thrown by XML2Object.convert when an XML file cannot be read or bound to its objects.
 */
public class XML2ObjectException extends Exception {

  /**
   * @param message
   *          names the file and what could not be bound
   * @param cause
   *          the parser's or the reflection's exception
   */
  public XML2ObjectException(String message, Throwable cause) {
    super(message, cause);
  }
}
