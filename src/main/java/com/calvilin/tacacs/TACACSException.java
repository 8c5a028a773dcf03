package com.calvilin.tacacs;

/**
 * Thrown when a TACACS+ packet, attribute or session cannot be built, sent or understood.
 */
public class TACACSException extends Exception {

  public TACACSException(String message) {
    super(message);
  }
}
