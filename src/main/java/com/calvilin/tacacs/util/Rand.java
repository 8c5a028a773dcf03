package com.calvilin.tacacs.util;

import java.security.SecureRandom;

/**
 * The random source for session ids and challenges.
 */
public class Rand extends SecureRandom {

  public Rand() {
    super();
  }
}
