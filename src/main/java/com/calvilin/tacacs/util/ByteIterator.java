package com.calvilin.tacacs.util;

/**
 * Reads a byte array field by field, in network (big-endian) order. Reading past the end throws
 * ArrayIndexOutOfBoundsException.
 */
public class ByteIterator {

  private byte[] data;
  private int position;
  private boolean littleEndian;

  /**
   * @param data The bytes to read.
   * @param littleEndian true to read shorts low byte first; false for network order.
   */
  public ByteIterator(byte[] data, boolean littleEndian) {
    this.data = data;
    this.littleEndian = littleEndian;
  }

  /**
   * @return The four bytes at offset as a big-endian int.
   */
  public static int concoctInt(byte[] b, int offset) {
    return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
           | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
  }

  public void seek(int position) {
    this.position = position;
  }

  public int current() {
    return position;
  }

  public void move(int count) {
    position += count;
  }

  public byte readByte() {
    byte b = data[position];
    position++;
    return b;
  }

  public int readUnsignedByte() {
    return readByte() & 0xff;
  }

  public short readShort() {
    int first = readUnsignedByte();
    int second = readUnsignedByte();
    return littleEndian ? (short)((second << 8) | first) : (short)((first << 8) | second);
  }

  public int readUnsignedShort() {
    return readShort() & 0xffff;
  }

  /**
   * Fills the array from the current position.
   */
  public void read(byte[] b) {
    System.arraycopy(data, position, b, 0, b.length);
    position += b.length;
  }

  /**
   * @return A hex dump of the range: 16 bytes a line, each line with its offset and the printable
   * characters.
   */
  public String dump(int offset, int length) {
    StringBuffer sb = new StringBuffer();
    for (int line = offset; line < offset + length; line += 16) {
      int end = Math.min(line + 16, offset + length);
      String pos = Integer.toHexString(line - offset);
      sb.append("0000".substring(Math.min(pos.length(), 4))).append(pos).append("  ");
      for (int i = line; i < line + 16; i++) {
        sb.append(i < end ? Util.toHexString(new byte[] { data[i] }) : "  ").append(' ');
      }
      sb.append(' ');
      for (int i = line; i < end; i++) {
        sb.append(Util.isPrintableASCII(data, i, 1) ? (char)data[i] : '.');
      }
      sb.append('\n');
    }
    return sb.toString();
  }
}
