package com.calvilin.tacacs;

/**
 * Thrown when a request cannot be written to the TACACS+ server.
 */
public class ClientSendException extends TACACSException {

  public ClientSendException(String message) {
    super(message);
  }
}
