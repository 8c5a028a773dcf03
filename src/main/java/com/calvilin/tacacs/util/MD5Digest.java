package com.calvilin.tacacs.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hands out MD5 message digests.
 */
public class MD5Digest {

  /**
   * @return A new MD5 MessageDigest, ready for update.
   */
  public static MessageDigest get() {
    try {
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // every Java platform is required to provide MD5
      throw new IllegalStateException(e.getMessage());
    }
  }
}
