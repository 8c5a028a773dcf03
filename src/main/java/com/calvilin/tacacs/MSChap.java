package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MS-CHAP version 1 (RFC 2433): the challenge, the identifier and the LAN Manager and NT
 * challenge responses.
 */
public class MSChap {

  /** The text that the LAN Manager password hash encrypts. */
  private static final byte[] LM_MAGIC = Util.toASCII("KGS!@#$%");

  public MSChap() {
    super();
  }

  /**
   * @return A random 8 byte challenge.
   */
  public static byte[] createChallenge() {
    byte[] challenge = new byte[8];
    new Rand().nextBytes(challenge);
    return challenge;
  }

  /**
   * @return The identifier that follows the previous one.
   */
  public byte getIdent(byte previous) {
    return (byte)(previous + 1);
  }

  /**
   * @return 24 bytes: the challenge encrypted under the LAN Manager hash of the password.
   */
  public byte[] LmChallengeResponse(byte[] challenge, byte[] password) throws TACACSException {
    // The password is upper-cased and cut or zero-filled to 14 bytes; each half keys DES.
    byte[] upper = new byte[14];
    for (int i = 0; i < password.length && i < upper.length; i++) {
      upper[i] = (password[i] >= 'a' && password[i] <= 'z') ? (byte)(password[i] - 32) : password[i];
    }
    byte[] hash = new byte[16];
    System.arraycopy(desEncrypt(upper, 0, LM_MAGIC), 0, hash, 0, 8);
    System.arraycopy(desEncrypt(upper, 7, LM_MAGIC), 0, hash, 8, 8);
    return challengeResponse(challenge, hash);
  }

  /**
   * @param passwordIsHash true if password already holds the NT password hash.
   * @return 24 bytes: the challenge encrypted under the MD4 hash of the UTF-16LE password.
   */
  public byte[] NtChallengeResponse(byte[] challenge, byte[] password, boolean passwordIsHash)
      throws TACACSException {
    byte[] hash = password;
    if (!passwordIsHash) {
      byte[] unicode = new byte[password.length * 2];
      for (int i = 0; i < password.length; i++) {
        unicode[2 * i] = password[i];
      }
      MD4Digest md4 = new MD4Digest();
      md4.update(unicode, 0, unicode.length);
      hash = new byte[16];
      md4.doFinal(hash, 0);
    }
    return challengeResponse(challenge, hash);
  }

  /**
   * The 16 byte hash, zero-filled to 21 bytes, gives three 7 byte DES keys.
   */
  private byte[] challengeResponse(byte[] challenge, byte[] hash) throws TACACSException {
    byte[] keys = new byte[21];
    System.arraycopy(hash, 0, keys, 0, 16);
    byte[] response = new byte[24];
    for (int i = 0; i < 3; i++) {
      System.arraycopy(desEncrypt(keys, 7 * i, challenge), 0, response, 8 * i, 8);
    }
    return response;
  }

  /**
   * Encrypts 8 bytes with DES under the 56 bit key at keys[offset..offset+6], spread over 8 bytes.
   */
  private byte[] desEncrypt(byte[] keys, int offset, byte[] clear) throws TACACSException {
    long bits = 0;
    for (int i = 0; i < 7; i++) {
      bits = (bits << 8) | (keys[offset + i] & 0xff);
    }
    byte[] key = new byte[8];
    for (int i = 0; i < 8; i++) {
      key[i] = (byte)(((bits >>> (49 - 7 * i)) & 0x7f) << 1);
    }
    try {
      Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
      des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
      return des.doFinal(clear, 0, 8);
    } catch (Exception e) {
      throw new TACACSException(e.getMessage());
    }
  }
}
