/*
 * Checks, with no TACACS+ server, the parsing and size limits of attribute-value pairs and
 * attribute lists, the session's sequence-number counting, the refusal of an out-of-order reply,
 * and the ARAP and MS-CHAP computations. Each test stands alone. Only
 * replyWithWrongSequenceNumberIsRefused opens sockets, and it closes both ends itself.
 */
package com.calvilin.tacacs;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.tacacs.util.Util;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The rules that the jobs rest on. */
class RulesTest {

  /**
   * Turns hex digits into exactly s.length()/2 bytes and keeps leading zeros: the "ff" prefix
   * makes the number's top digits nonzero, and the last bytes of toByteArray are copied. For
   * "00ab", "ff00ab" gives 00 ff 00 ab, and the copy keeps 00 ab. Upper and lower case digits both
   * parse.
   */
  static byte[] hex(String s) {
    byte[] b = new BigInteger("ff" + s, 16).toByteArray();
    byte[] out = new byte[s.length() / 2];
    System.arraycopy(b, b.length - out.length, out, 0, out.length);
    return out;
  }

  @Test
  void avPairParsing() throws Exception {
    assertThrows(TACACSException.class, () -> new AVPair("no separator"));
    AVPair trailing = new AVPair("a=");
    assertEquals("a", trailing.getName());
    assertEquals("", trailing.getValue());
    // '*' works as a separator as well as '=', and getSeparator reports which one was found.
    AVPair optional = new AVPair("addr*10.0.0.1");
    assertEquals("*", optional.getSeparator());
    assertEquals("10.0.0.1", optional.getValue());
    // The blanks around the separator are dropped when the pair is rebuilt.
    AVPair spaced = new AVPair("cmd = oink");
    assertEquals("cmd=oink", spaced.getAVPair());
  }

  @Test
  void attributeListRejectsLongAndTruncatedArguments() throws Exception {
    AttributeList al = new AttributeList();
    // "a=" plus 253 characters is 255 bytes, the most that one length byte holds. The count block
    // is then the count byte plus one length byte.
    al.add("a", "=", new String(new char[253]).replace('\0', 'x'));
    assertEquals(2, al.buildDataCountBlock().length);
    // "b=" plus 254 characters is 256 bytes, one too many, so both builders refuse the list.
    al.add("b", "=", new String(new char[254]).replace('\0', 'x'));
    assertThrows(TACACSException.class, () -> al.buildDataCountBlock());
    assertThrows(TACACSException.class, () -> al.buildDataBlock());

    // count 2, lengths 3 and 5, but only 6 bytes of argument data
    byte[] truncated = { 2, 3, 5, 'a', '=', 'b', 'c', '=', 'd' };
    assertThrows(TACACSException.class, () -> new AttributeList().extractAVPairs(truncated, 0, 3));
    byte[] whole = { 2, 3, 5, 'a', '=', 'b', 'c', '=', 'd', 'e', 'f' };
    AttributeList back = new AttributeList();
    back.extractAVPairs(whole, 0, 3);
    // toString ends each pair with a newline, and the second pair keeps all 5 of its bytes.
    assertEquals("a=b\nc=def\n", back.toString());
  }

  @Test
  void sequenceNumbersRunOddToTwoFiftyFiveThenZero() {
    TACACSSession s = new TACACSSession(new byte[4]);
    // Before any request, a server number of 0 is accepted.
    assertTrue(s.checkServerSequenceNumber(0));
    // The client takes the odd numbers 1 to 255, 128 of them in all. From the server it accepts
    // only its own number plus one: after sending 1 it accepts 2 and refuses 4.
    for (int expected = 1; expected <= 255; expected += 2) {
      assertEquals(expected, s.getNextSequenceNumber());
      assertTrue(s.checkServerSequenceNumber(expected + 1));
      assertFalse(s.checkServerSequenceNumber(expected + 3));
    }
    // Past 255 the counter stays at 0 instead of wrapping, until resetSequenceNumber starts it
    // again at 1.
    assertEquals(0, s.getNextSequenceNumber());
    assertEquals(0, s.getNextSequenceNumber());
    s.resetSequenceNumber();
    assertEquals(1, s.getNextSequenceNumber());
  }

  @Test
  void replyWithWrongSequenceNumberIsRefused() throws Exception {
    final ServerSocket fake = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    Thread t = new Thread() {
      public void run() {
        try (Socket s = fake.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          byte[] header = new byte[12];
          in.readFully(header);
          // The request body is short, so its whole length sits in the last header byte.
          in.readFully(new byte[header[11]]);
          header[2] = 4; // a replayed reply: the client sent 1 and waits for 2
          header[11] = 5;
          OutputStream out = s.getOutputStream();
          // The flags byte is the request's own, and it carries the unencrypted bit because the
          // client turned encryption off, so the reply body goes out in clear.
          out.write(header);
          out.write(new byte[] { 0, 0, 0, 0, 1 }); // cleartext accounting reply, SUCCESS
          out.flush();
          // Waits for the client to close first, so the client reads the reply rather than an end
          // of stream.
          in.read();
        } catch (Exception e) {
        }
      }
    };
    t.start();
    TACACSClient tc = new TACACSClient(InetAddress.getByName("127.0.0.1"), fake.getLocalPort(), "secret");
    tc.enableEncryption(false);
    TACACSSession s = tc.createSession(null);
    ClientReceiveException e = assertThrows(ClientReceiveException.class,
        () -> tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, s));
    // The message has to name the sequence number as the reason, not some other receive error.
    assertTrue(e.getMessage().contains("sequence"), e.getMessage());
    tc.close();
    fake.close();
  }

  @Test
  void arapKeyIsThePasswordShiftedLeft() throws Exception {
    ARAP arap = new ARAP();
    // 'a' (0x61) and 'b' (0x62) shift left to c2 and c4, and the rest of the 8 byte key is zero.
    assertArrayEquals(hex("c2c4000000000000"), arap.pwBitshift(Util.toASCII("ab")));
    // Only the first 8 characters count: 'a' to 'h' give c2 up to d0, and 'i' and 'j' are dropped.
    assertArrayEquals(hex("c2c4c6c8cacccED0"), arap.pwBitshift(Util.toASCII("abcdefghij")));
    byte[] response = arap.createResponse(Util.toASCII("test"));
    byte[] challenge = new byte[8];
    // The response holds the client's challenge in bytes 0 to 7 and that challenge under the
    // password key in bytes 16 to 23, which verify recomputes.
    System.arraycopy(response, 0, challenge, 0, 8);
    byte[] encrypted = new byte[8];
    System.arraycopy(response, 16, encrypted, 0, 8);
    assertTrue(arap.verify(Util.toASCII("test"), challenge, encrypted));
    assertFalse(arap.verify(Util.toASCII("tesu"), challenge, encrypted));
  }

  @Test
  void msChapKnownAnswer() throws Exception {
    // RFC 2759 section 9.2: password "clientPass"
    byte[] challenge = hex("D02E4386BCE91226");
    byte[] password = Util.toASCII("clientPass");
    MSChap ms = new MSChap();
    // The NT response built from the password and the one built from its ready MD4 hash must both
    // equal the known answer.
    assertArrayEquals(hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF"),
        ms.NtChallengeResponse(challenge, password, false));
    assertArrayEquals(hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF"),
        ms.NtChallengeResponse(challenge, hex("44EBBA8D5312B8D611474411F56989AE"), true));
    // For the LM response only the length is checked: three 8 byte DES blocks.
    assertEquals(24, ms.LmChallengeResponse(challenge, password).length);
    // The identifier wraps within a byte: 0x7f plus one is 0x80.
    assertEquals((byte)0x80, ms.getIdent((byte)0x7f));
  }
}
