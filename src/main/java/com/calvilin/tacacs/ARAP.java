/*
 * Produces ARAP challenge material and checks responses with DES. createResponse stores the secret
 * and draws two random 8-byte challenges. It encrypts the first challenge under a key built from
 * the secret by pwBitshift, returns both challenges with the result, and keeps the second
 * challenge for getResponseChallenge. verify repeats the encryption for a given challenge and
 * compares the result with Util.cmp. The static Rand is created lazily, so every instance shares
 * it.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class contains logic to implement ARAP Authentication and challenge mangement.
 */
public class ARAP {

  protected  static Rand rand;
  private byte[] respARAPChallenge;
  private byte[] key;
  private Cipher des;


  public ARAP() throws TACACSException {
    super();
    try {
      des = Cipher.getInstance( "DES/CBC/NoPadding" );
    } catch (Exception ex) {
      throw new TACACSException(ex.getMessage());
    }
  }

  /*
   * Create a random 8 byte challenge.
   */
  public byte[] createChallenge() {
    if (rand == null) {
      rand = new Rand();
    }
    
    byte[] challenge = new byte[8];
    rand.nextBytes(challenge);
    return challenge;
  }

  public byte[] createResponse(byte[] secret) throws TACACSException {
    this.key = secret;
    byte[] challenge = createChallenge();
    respARAPChallenge = createChallenge();
    byte[] response =  DesEncrypt(challenge, secret);
    // The layout is challenge in bytes 0-7, response challenge in bytes 8-15 and encrypted
    // challenge in bytes 16-23.
    byte[] fullResponse = new byte[24];
    System.arraycopy(challenge, 0, fullResponse, 0, 8);
    System.arraycopy(respARAPChallenge, 0, fullResponse, 8, 8);
    System.arraycopy(response, 0, fullResponse, 16, 8);
  
    return fullResponse;
  }

  public byte[] getResponseChallenge() throws TACACSException {
    // Gives null until createResponse has run on this object.
    return respARAPChallenge;
  }

  public byte[] DesEncrypt(byte[] challenge, byte[] key)  throws TACACSException {
    byte[] keyBytes = pwBitshift(key);
    try {
      SecretKeySpec desKeySpec = new SecretKeySpec(keyBytes, "DES");
      // A new cipher replaces the field on every call. The output buffer can be longer than the
      // input when the cipher pads, so only the first 8 bytes are kept.
      des = Cipher.getInstance( "DES" );
      des.init( Cipher.ENCRYPT_MODE, desKeySpec );
      byte[] encryptedText = new byte[des.getOutputSize(challenge.length)];
      des.doFinal(challenge, 0, challenge.length, encryptedText, 0);
      byte[] response = new byte[8];
      System.arraycopy(encryptedText, 0, response, 0 , response.length);
      return response;
    } catch (Exception e) {
      throw new TACACSException(e.getMessage()); 
    }
  }

  public boolean verify(byte[] password, byte[] chall, byte[] response ) throws TACACSException { 
    byte[] encChall = DesEncrypt(chall, password);
    return Util.cmp (encChall, response);
  }


   /**
   * Build the DES key from the password: the first 8 bytes of the password,
   * each shifted left by one bit, stopping at the first zero byte.
   */
  public byte[] pwBitshift(byte[] pass) {
    byte[] password = new byte[8];

    // Secrets longer than 8 bytes are cut to 8, and shorter ones are padded with zeros.
    if (password.length >= pass.length) {
      System.arraycopy(pass, 0, password, 0, pass.length);
    } else {
      System.arraycopy(pass, 0, password, 0, password.length);
    }

    //Now walk over the first 8 bytes and bitshift them

    for (int i=0; i<8; i++) {
      // For "ab", 0x61 becomes 0xC2 and 0x62 becomes 0xC4, and the padding bytes stay zero.
      if (password[i]==0) break;
      password[i] = (byte)(password[i] << 1);
    }

    return password;
  }
}
