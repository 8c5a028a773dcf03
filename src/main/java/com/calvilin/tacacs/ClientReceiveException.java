package com.calvilin.tacacs;

/**
 * Thrown when a reply from the TACACS+ server cannot be read or does not belong to a session.
 */
public class ClientReceiveException extends TACACSException {

  public ClientReceiveException(String message) {
    super(message);
  }
}
