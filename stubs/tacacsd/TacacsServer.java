/*
 * STAND-IN, not part of the library: a small TACACS+ server for this project's tests and example
 * program, since no registry serves one. It listens on 127.0.0.1 only, reads its users from a
 * plain file (stubs/users.txt) and answers authentication (ASCII, PAP, CHAP, MS-CHAP v1, ARAP),
 * authorization and accounting from what each request holds.
 */
package tacacsd;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

public class TacacsServer implements Runnable {

  public static final String DEFAULT_SECRET = "YOUR_SHARED_SECRET";

  private final ServerSocket listener;
  private final byte[] secret;
  /** user name to { name, password, attribute... } */
  private final Map<String, String[]> users = new HashMap<String, String[]>();
  /** session id (hex) to the user of an ASCII login waiting for a CONTINUE; "" before it is named */
  private final Map<String, String> logins = Collections.synchronizedMap(new HashMap<String, String>());

  /**
   * @param port 0 for a free port
   */
  public TacacsServer(int port, String secret, String usersFile) throws IOException {
    this.secret = bytes(secret);
    BufferedReader in = new BufferedReader(new FileReader(usersFile));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      String[] fields = line.trim().split("\\s+");
      if (fields.length >= 2 && !fields[0].startsWith("#")) {
        users.put(fields[0], fields);
      }
    }
    in.close();
    listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public static void main(String[] args) throws IOException {
    TacacsServer server = new TacacsServer(args.length > 0 ? Integer.parseInt(args[0]) : 49,
        args.length > 1 ? args[1] : DEFAULT_SECRET, args.length > 2 ? args[2] : "stubs/users.txt");
    System.out.println("TACACS+ stand-in listening on 127.0.0.1:" + server.getPort());
    server.run();
  }

  public int getPort() {
    return listener.getLocalPort();
  }

  /** Serves in a background thread. */
  public void start() {
    Thread t = new Thread(this);
    t.setDaemon(true);
    t.start();
  }

  public void close() throws IOException {
    listener.close();
  }

  public void run() {
    while (!listener.isClosed()) {
      try {
        final Socket socket = listener.accept();
        Thread t = new Thread() {
          public void run() {
            serve(socket);
          }
        };
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        return;
      }
    }
  }

  /** Answers packets on one connection until the client closes it or sends a body that does not parse. */
  private void serve(Socket socket) {
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      while (true) {
        byte[] header = new byte[12];
        try {
          in.readFully(header);
        } catch (EOFException e) {
          return;
        }
        byte[] body = new byte[ByteBuffer.wrap(header, 8, 4).getInt()];
        in.readFully(body);
        // Any request whose unencrypted bit is clear is decoded with this server's one secret. The
        // version byte is never examined and any sequence number is answered with that number plus
        // one.
        boolean coded = (header[3] & 1) == 0;
        if (coded) {
          body = code(body, header);
        }
        byte[] reply;
        try {
          ByteBuffer b = ByteBuffer.wrap(body);
          reply = header[1] == 1 ? authenticate(header, b) : header[1] == 2 ? authorize(b)
              : header[1] == 3 ? account(b) : null;
        } catch (RuntimeException e) {
          reply = null; // ran past the end of the body
        }
        if (reply == null) {
          return; // a wrong secret, or not a TACACS+ body: close without a reply
        }
        byte[] packet = new byte[12 + reply.length];
        System.arraycopy(header, 0, packet, 0, 12);
        packet[2] = (byte)(header[2] + 1);
        ByteBuffer.wrap(packet, 8, 4).putInt(reply.length);
        System.arraycopy(coded ? code(reply, packet) : reply, 0, packet, 12, reply.length);
        out.write(packet);
        out.flush();
      }
    } catch (Exception e) {
      // the connection ends
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  private byte[] authenticate(byte[] header, ByteBuffer b) throws GeneralSecurityException {
    String id = hex(Arrays.copyOfRange(header, 4, 8));
    if (header[2] != 1) { // CONTINUE
      byte[] message = new byte[b.getShort() & 0xffff];
      byte[] data = new byte[b.getShort() & 0xffff];
      b.get();
      b.get(message).get(data);
      if (b.hasRemaining()) {
        return null;
      }
      String user = logins.remove(id);
      if (user == null) {
        return authenReply(7, 0, "No login in progress", new byte[0]);
      }
      if (user.length() == 0) {
        return ascii(id, string(message));
      }
      return result(user, string(message).equals(password(user)), new byte[0]);
    }
    b.get(); // action
    b.get(); // priv_lvl
    int type = b.get();
    b.get(); // service
    byte[] user = new byte[b.get() & 0xff];
    byte[] port = new byte[b.get() & 0xff];
    byte[] remote = new byte[b.get() & 0xff];
    byte[] data = new byte[b.get() & 0xff];
    b.get(user).get(port).get(remote).get(data);
    if (b.hasRemaining()) {
      return null;
    }
    String name = string(user);
    String password = password(name);
    if (type == 1) {
      return ascii(id, name);
    }
    if (password == null) {
      return result(name, false, new byte[0]);
    }
    byte[] pw = bytes(password);
    byte[] answer = new byte[0];
    boolean ok;
    switch (type) {
      case 2: // PAP: the data is the password
        ok = Arrays.equals(data, pw);
        break;
      case 3: { // CHAP: identifier, challenge, MD5(identifier, password, challenge)
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(data[0]);
        md5.update(pw);
        md5.update(data, 1, data.length - 17);
        ok = Arrays.equals(md5.digest(), Arrays.copyOfRange(data, data.length - 16, data.length));
        break;
      }
      case 4: { // ARAP: challenge, challenge for the client, first challenge under the password key
        byte[] key = Arrays.copyOf(pw, 8);
        for (int i = 0; i < 8 && key[i] != 0; i++) {
          key[i] = (byte)(key[i] << 1);
        }
        ok = data.length == 24
            && Arrays.equals(des(key, Arrays.copyOf(data, 8)), Arrays.copyOfRange(data, 16, 24));
        if (ok) {
          answer = des(key, Arrays.copyOfRange(data, 8, 16));
        }
        break;
      }
      case 5: { // MS-CHAP v1: identifier, challenge, LM response, NT response, flag
        byte[] unicode = new byte[pw.length * 2];
        for (int i = 0; i < pw.length; i++) {
          unicode[2 * i] = pw[i];
        }
        MD4Digest md4 = new MD4Digest();
        md4.update(unicode, 0, unicode.length);
        byte[] hash = new byte[21];
        md4.doFinal(hash, 0);
        byte[] challenge = Arrays.copyOfRange(data, 1, 9);
        ok = data.length == 58;
        // Only the length and the NT response at bytes 33 to 56 are checked. The LM response and
        // the final flag byte are ignored, whereas in MS-CHAP v1 (RFC 2433) the flag tells the
        // server which response to use.
        for (int i = 0; i < 3 && ok; i++) {
          ok = Arrays.equals(des(desKey(hash, 7 * i), challenge),
              Arrays.copyOfRange(data, 33 + 8 * i, 41 + 8 * i));
        }
        break;
      }
      default:
        return authenReply(2, 0, "Unsupported authentication type " + type, new byte[0]);
    }
    return result(name, ok, answer);
  }

  /** An ASCII login asks for what it still lacks. */
  private byte[] ascii(String id, String user) {
    logins.put(id, user);
    if (user.length() == 0) {
      return authenReply(4, 0, "Username: ", new byte[0]);
    }
    return authenReply(5, 1, "Password: ", new byte[0]);
  }

  private byte[] result(String user, boolean ok, byte[] data) {
    if (ok) {
      return authenReply(1, 0, "", data);
    }
    return authenReply(2, 0, (password(user) == null ? "Unknown user " : "Wrong password for ") + user, data);
  }

  private byte[] authorize(ByteBuffer b) {
    List<String> fields = fields(b);
    if (fields == null) {
      return null;
    }
    String[] entry = users.get(fields.get(0));
    if (entry == null) {
      return authorReply(0x10, "Unknown user " + fields.get(0), new String[0]);
    }
    for (String arg : fields.subList(3, fields.size())) {
      if (arg.startsWith("service=") || arg.startsWith("service*")) {
        // Any request with a service argument passes, with every attribute after the password in
        // the user's line, whatever service or other arguments were asked for.
        return authorReply(1, "", Arrays.copyOfRange(entry, 2, entry.length));
      }
    }
    return authorReply(0x11, "No service attribute", new String[0]);
  }

  private byte[] account(ByteBuffer b) {
    int flags = b.get();
    List<String> fields = fields(b);
    if (fields == null) {
      return null;
    }
    String kind = (flags & 2) != 0 ? "START" : (flags & 4) != 0 ? "STOP" : (flags & 8) != 0 ? "WATCHDOG" : null;
    System.out.println("accounting: flags " + flags + " " + kind + ", user " + fields.get(0)
        + ", port " + fields.get(1) + ", attributes " + fields.subList(3, fields.size()));
    if (kind == null) {
      return acctReply(2, "No START, STOP or WATCHDOG flag");
    }
    return acctReply(1, kind + " recorded for " + fields.get(0));
  }

  /**
   * Reads the rest of an authorization or accounting request from authen_method on: user, port,
   * remote address, then the arguments; null if the body is longer.
   */
  private List<String> fields(ByteBuffer b) {
    b.get(); // authen_method
    b.get(); // priv_lvl
    b.get(); // authen_type
    b.get(); // service
    byte[][] fields = new byte[3][];
    for (int i = 0; i < 3; i++) {
      fields[i] = new byte[b.get() & 0xff];
    }
    byte[][] args = new byte[b.get() & 0xff][];
    for (int i = 0; i < args.length; i++) {
      args[i] = new byte[b.get() & 0xff];
    }
    List<String> list = new ArrayList<String>();
    for (byte[] field : fields) {
      b.get(field);
      list.add(string(field));
    }
    for (byte[] arg : args) {
      b.get(arg);
      list.add(string(arg));
    }
    return b.hasRemaining() ? null : list;
  }

  private static byte[] authenReply(int status, int flags, String message, byte[] data) {
    byte[] m = bytes(message);
    return ByteBuffer.allocate(6 + m.length + data.length).put((byte)status).put((byte)flags)
        .putShort((short)m.length).putShort((short)data.length).put(m).put(data).array();
  }

  private static byte[] authorReply(int status, String message, String[] args) {
    byte[] m = bytes(message);
    int length = 6 + m.length + args.length;
    for (String arg : args) {
      length += arg.length();
    }
    ByteBuffer r = ByteBuffer.allocate(length).put((byte)status).put((byte)args.length)
        .putShort((short)m.length).putShort((short)0);
    for (String arg : args) {
      r.put((byte)arg.length());
    }
    r.put(m);
    for (String arg : args) {
      r.put(bytes(arg));
    }
    return r.array();
  }

  private static byte[] acctReply(int status, String message) {
    byte[] m = bytes(message);
    return ByteBuffer.allocate(5 + m.length).putShort((short)m.length).putShort((short)0)
        .put((byte)status).put(m).array();
  }

  private String password(String user) {
    String[] entry = users.get(user);
    return entry == null ? null : entry[1];
  }

  /** XORs the body with the MD5 pad of session id, secret, version and sequence number. */
  private byte[] code(byte[] body, byte[] header) throws GeneralSecurityException {
    MessageDigest md5 = MessageDigest.getInstance("MD5");
    byte[] pad = new byte[0];
    byte[] out = new byte[body.length];
    for (int i = 0; i < body.length; i++) {
      if (i % 16 == 0) {
        md5.update(header, 4, 4);
        md5.update(secret);
        md5.update(header[0]);
        md5.update(header[2]);
        md5.update(pad);
        pad = md5.digest();
      }
      out[i] = (byte)(body[i] ^ pad[i % 16]);
    }
    return out;
  }

  /** The 56 bits at hash[offset..offset+6] as a DES key, 7 bits a byte. */
  private static byte[] desKey(byte[] hash, int offset) {
    long bits = 0;
    for (int i = 0; i < 7; i++) {
      bits = bits << 8 | (hash[offset + i] & 0xff);
    }
    byte[] key = new byte[8];
    for (int i = 7; i >= 0; i--, bits >>>= 7) {
      key[i] = (byte)(bits << 1);
    }
    return key;
  }

  private static byte[] des(byte[] key, byte[] block) throws GeneralSecurityException {
    Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
    return des.doFinal(block);
  }

  private static String hex(byte[] b) {
    StringBuilder sb = new StringBuilder();
    for (byte x : b) {
      sb.append(String.format("%02x", x & 0xff));
    }
    return sb.toString();
  }

  private static byte[] bytes(String s) {
    return s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  private static String string(byte[] b) {
    return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
  }
}
