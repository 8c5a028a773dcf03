package com.calvilin.tacacs.util;

/**
 * Byte array helpers: the one byte, one character conversion used on the wire, hex and compare.
 */
public class Util {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * @return The low byte of each character of the string.
   */
  public static byte[] toASCII(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte)s.charAt(i);
    }
    return b;
  }

  /**
   * @return A string with one character for each byte; "" for null.
   */
  public static String toASCII(byte[] b) {
    if (b == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(b.length);
    for (int i = 0; i < b.length; i++) {
      sb.append((char)(b[i] & 0xff));
    }
    return sb.toString();
  }

  /**
   * @return The bytes as lower case hex digits, two for each byte.
   */
  public static String toHexString(byte[] b) {
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      sb.append(HEX[(b[i] >>> 4) & 0xf]).append(HEX[b[i] & 0xf]);
    }
    return sb.toString();
  }

  /**
   * @return true if both arrays hold the same bytes.
   */
  public static boolean cmp(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  /**
   * @return true if every byte in the range is a printable ASCII character (space to '~').
   */
  public static boolean isPrintableASCII(byte[] b, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      if (b[i] < 0x20 || b[i] > 0x7e) {
        return false;
      }
    }
    return true;
  }
}
