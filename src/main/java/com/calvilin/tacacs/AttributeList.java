package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The AttributeList is a class containing zero or more AVPair objects. After creating the 
 * AttributeList object, arguments can be added with the add() methods.
 * If an AVPair is added to the AttributeList that is not well formed, an
 * exception is thrown.  
 */
public class AttributeList {
  /**
   * The list keeps order and duplicates. The name set only answers whether a name is present, for
   * get and getAll. add and clear update both together.
   */
  private ArrayList list = new ArrayList();
  private HashSet names = new HashSet();

  /**
   * Create an AVPair from the submited String, and add it to 
   * the current AttributeList. 
   * @param s The String to create and add to the AttributeList.
   */
  public void add(String s) throws TACACSException {
    // If parsing throws, nothing is added.
    AVPair pair = new AVPair(s);
    list.add(pair);
    names.add(pair.getName());
  }

  /**
   * Add an AVPair object to this AttributeList. 
   * @param p The AVPair to add. 
   */
  public void add(AVPair p) {
    list.add(p);
    names.add(p.getName());
  }

  /**
   * Create an AVPair object from the passed arguments and add it to
   * this AttributeList. 
   *
   * @param name Is equivalent to the name of the attribute. 
   * @param separator Should be a "=" for a mandatory argument, and "*" for an optional argument.
   * @param value Is equivalent to the value of the attribute.
   */
  public void add(String name, String separator, String value) throws TACACSException {
    list.add(new AVPair(name, separator, value));
    names.add(name);
  }

  
  /**
   * Create the data count block that describes all the arguments added using
   * the add() methods: the argument count followed by the length of each argument.
   *
   * 0                   1                   2
   * +----------------+----------------+----------------+
   * |arg_cnt         |arg 1 length    |    ...
   * +----------------+----------------+----------------+
   */
  protected byte[] buildDataCountBlock() throws TACACSException {
    int count = list.size();
    // The count takes one byte, so at most 255 arguments fit.
    // For example, "service=shell" and "cmd*" give {2, 13, 4}.
    if (count > 255) {
      throw new TACACSException("More than 255 arguments: " + count);
    }
    byte[] retval = new byte[1 + count];
    int pos = 0;
    retval[pos++]=(byte) count;

    int i = 0;
    int curLength;

    for (Iterator j = list.iterator(); j.hasNext(); i++) {
      AVPair p = (AVPair) j.next();
      curLength = Util.toASCII(p.getAVPair()).length;
      // The length byte is written before the check, but an oversize argument throws, so the
      // truncated byte is never returned.
      retval[pos++]= (byte)curLength;

      if (curLength > 255) {
        throw new TACACSException("Argument  has exceeded 255 bytes and would contain "+ curLength + " of data.");
      }

    }

    return retval;

  }


  /**
   * Create the data block.  This block consists of a single ASCII string arguments derived from the actual
   * arguments.  This is a dumb single string with no fields separating  or length
   * descriptions.
   *
   */
  protected byte[] buildDataBlock() throws TACACSException {
    int total=0;
    int count = list.size();
    byte[][] pairBytes = new byte[count][];
    int i=0;
    for (Iterator j = list.iterator(); j.hasNext(); i++) {
      AVPair p = (AVPair) j.next();

       // Arguments are concatenated with no separators. Their boundaries can only be recovered
       // from the count block, which must walk the list in the same order. For example,
       // "service=shell" and "cmd*" give 17 bytes.
       pairBytes[i] = Util.toASCII(p.getAVPair());
       int curLength = pairBytes[i].length;
       if (curLength > 255) {
         throw new TACACSException("Argument  has exceeded 255 bytes and would contain "+ curLength + " of data.");
       }
       total += curLength;
    }

    byte[] retval = new byte[total];

    int pos=0;
    for (i=0; i<count; i++) {
      System.arraycopy(pairBytes[i], 0, retval, pos, pairBytes[i].length);
      pos+=pairBytes[i].length;
    }
    return retval;
  }


  /**
   * Extracts all the AV Pairs from the byte array and creates separate Strings
   * for each one.  The convention
   * for this method is that the caller must specify the region of data that contains
   * all the contiguous strings of character data associated with each attributes.
   *
   * @param data is the block containing the packet data.
   * @param lengthPos indicates where the length block begins.
   * @param dataPos indicates where the data block begins.
   */
  public void extractAVPairs(byte[] data, int lengthPos, int dataPos) throws TACACSException {
    ByteIterator bi = new ByteIterator(data, false);
    // lengthPos points at the arg_cnt byte and dataPos at the first byte of argument data.
    bi.seek(lengthPos);
    int dataCount = bi.readUnsignedByte();
    byte[] d[] = new byte[dataCount][];
    int[] lengths = new int[dataCount];
    int i = 0;
    int totalLength=0;
    try {
      for (i=0; i<dataCount; i++) {
        lengths[i]=bi.readUnsignedByte();
        totalLength+=lengths[i];
      }
    }
    catch (ArrayIndexOutOfBoundsException aioobe) {
      throw new TACACSException("Error extracting argument lengths: found (" + i + " ) but expected  (" + dataCount + ")");
    }

    /*
    Now we know where the data block is, and how long each individual piece of data is
    */
    int bytesRead = 0;
    bi.seek(dataPos);
    try {
      for (i=0; i<dataCount; i++) {
        d[i] = new byte[lengths[i]];
        bi.read(d[i]);
        bytesRead+=lengths[i];
        if (bytesRead > totalLength) {
          throw new TACACSException("Ran out of data reading AV Pairs.  Read ("  + bytesRead  + " ) of " + totalLength + ") Error occurred at argument " + i);
        }

      }
    }
    catch (ArrayIndexOutOfBoundsException aioobe) {
      throw new TACACSException("Error extracting AV Pairs: Error occured at AVPair " +  i);
    }

    // All pairs are parsed before any arguments already present are discarded.
    AVPair[] pairs = new AVPair[dataCount];
    for (i=0; i<dataCount; i++) {
      pairs[i] = new AVPair(Util.toASCII(d[i]));
    }
    this.clear();

    for (i=0; i<dataCount; i++) {
      add(pairs[i]);
    }
  }

  /**
   * Deletes all arguments in this AttributeList. 
   */
  public void clear() {
    list.clear();
    names.clear();
  }

  /**
   * Return the first AVPair in the AttributeList that matches the given name, if no
   * AVPair is found that matches this name, null is returned.
   */
  public AVPair get(String name) {
    // An absent name returns without scanning the list.
    if (!names.contains(name)) return null;

    Iterator i = list.iterator();
    while (i.hasNext()) {
      AVPair p = (AVPair)i.next();
      if (p.getName().equals(name))
        return p;
    }

    return null;
  }

  /**
   * Return an array of AVPairs from the AttributeList that matches the given name, if the
   * name is not present in this AttributeList, null is returned. 
   */
  public AVPair[] getAll(String name) {
    // An absent name gives null, not an empty array.
    if (!names.contains(name)) return null;

    ArrayList tmp = new ArrayList();
    Iterator i = list.iterator();

    while (i.hasNext()) {
      AVPair p = (AVPair)i.next();

      if (p.getName().equals(name))
        tmp.add(p);
    }

    // The name set is not updated by the iterator's remove, so no match also gives null.
    return tmp.isEmpty() ? null : (AVPair[])tmp.toArray(new AVPair[tmp.size()]);
  }

  /**
   * Get an iterator over all the AVPairs in this AttributeList.
   * @return An Iterator over all items int the AttributeList, exposes the remove() method, and all methods specified in
   *         the {@link java.util.Iterator} interface. 
   */
  public Iterator iterator() {
    return list.iterator();
  }

  /**
   * Returns a string containing all the attributes and their values in the AttributeList 
   * separated by newlines. 
   */
  public String toString() {
    // An empty list gives a fixed message instead of an empty string.
    if (list.isEmpty()) {
      return "No attributes present.";
    }
    StringBuffer out = new StringBuffer();
    for (Iterator i=list.iterator(); i.hasNext(); ) {
      AVPair a = (AVPair) i.next();
      out.append(a).append('\n');
    }
    return out.toString();
  }
}
