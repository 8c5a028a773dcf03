/*
 * Runs each job of the client (accounting, authorization, every authentication type, cleartext
 * mode, debug tracing, attribute lists, several sessions on one client, the example program and a
 * wrong secret) against one TacacsServer that all tests share. The server is started on a free
 * loopback port before the tests and closed after them. Each test builds its own client with
 * client() and its sessions with session(). For authentication it calls login(), which resets the
 * client before each request. Replies reach a test as the returned packet and also through the
 * recorder callback.
 */
package com.calvilin.tacacs;

import static org.junit.jupiter.api.Assertions.*;

import com.calvilin.tacacs.examples.client.Client;
import com.calvilin.tacacs.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tacacsd.TacacsServer;

/** Each job of the library, run against the TACACS+ stand-in from stubs/. */
class TACACSClientTest {

  static TacacsServer server;
  /**
   * By default JUnit makes a new instance for each test method, so each test starts with an empty
   * list.
   */
  final List<Packet> replies = new ArrayList<Packet>();
  final TACACSCallback recorder = new TACACSCallback() {
    public void acceptTACACSReply(TACACSSession session, Packet packet) {
      replies.add(packet);
    }
  };

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 picks a free port. The user file path is resolved against the working directory, so
    // the tests need to run from the project root.
    server = new TacacsServer(0, TacacsServer.DEFAULT_SECRET, "stubs/users.txt");
    server.start();
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.close();
  }

  static TACACSClient client(String secret) throws Exception {
    return new TACACSClient(InetAddress.getByName("127.0.0.1"), server.getPort(), secret);
  }

  /**
   * Every session uses the recorder callback and the same port and remote address; only the user
   * name varies.
   */
  TACACSSession session(TACACSClient tc, String user) {
    TACACSSession s = tc.createSession(recorder);
    s.setName(user);
    s.setPort("tty41");
    s.setRemoteAddress("127.0.0.1");
    return s;
  }

  /**
   * Authentication always uses action 1 here, and reset is called before each login, as the tests
   * also do before each later request on a client.
   */
  static AuthenticationPacket login(TACACSClient tc, TACACSSession s, int type, byte[] data) throws Exception {
    s.setAuthenType(type);
    tc.reset();
    return (AuthenticationPacket)tc.authentication(1, s, data);
  }

  @Test
  void accountingStartAndStopReachPacketAndCallback() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    AttributeList al = new AttributeList();
    al.add("task_id=7");
    s.setRequestAttributes(al);
    // The server answers status 1 and "START recorded for" plus the user name when the flags hold
    // the START bit.
    AccountingPacket start = (AccountingPacket)tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, s);
    assertEquals(1, start.getStatus());
    assertEquals("START recorded for demo_user", start.getServerMessage());
    // The callback receives the very packet that accounting returns, and the session keeps the
    // reply's status and message.
    assertSame(start, replies.get(0));
    assertEquals(1, s.getStatus());
    assertEquals("START recorded for demo_user", s.getServerMessage());

    // The attribute is added to the same list the session already holds.
    al.add("paks=500");
    tc.reset();
    AccountingPacket stop = (AccountingPacket)tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_STOP, s);
    assertEquals("STOP recorded for demo_user", stop.getServerMessage());
    assertEquals("STOP recorded for demo_user", s.getServerMessage());
    tc.reset();
    AccountingPacket watchdog = (AccountingPacket)tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_WATCHDOG, s);
    assertEquals("WATCHDOG recorded for demo_user", watchdog.getServerMessage());
    // The recorder counts one reply for each of the three requests.
    assertEquals(3, replies.size());
  }

  @Test
  void authorizationGivesTheUsersAttributes() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    s.setService(TAC.TAC_PLUS_AUTHEN_SVC_PPP);
    AttributeList al = new AttributeList();
    al.add("service=ppp");
    al.add("protocol=ip");
    // The server passes authorization only when an argument starts with "service=" or "service*".
    // It then returns status 1 and the attributes that follow the password in the user's line of
    // the user file.
    s.setRequestAttributes(al);
    AuthorizationPacket p = (AuthorizationPacket)tc.authorization(TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS, s);
    assertEquals(TAC.TAC_PLUS_AUTHOR_STATUS_PASS_ADD, p.getStatus());
    assertEquals("10.1.1.2", p.getResponseAttributes().get("addr").getValue());
    assertEquals("30", p.getResponseAttributes().get("idletime").getValue());
  }

  @Test
  void papLogin() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    AuthenticationPacket p = login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_PAP, Util.toASCII("test"));
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, p.getStatus());
    // The reply carries sequence number 2, the request's number plus one.
    assertEquals(2, p.getPacketHeader().sequenceNumber);
    // PAP sends the password itself, so one wrong letter fails.
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_FAIL,
        login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_PAP, Util.toASCII("tess")).getStatus());
  }

  @Test
  void chapLogin() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS,
        login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_CHAP, AuthenticationPacket.createChap("test")).getStatus());
  }

  @Test
  void msChapLogin() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    // The data is 58 bytes: identifier 1, challenge 8, LM response 24, NT response 24 and a flag
    // byte 1. The server checks that length and the NT response.
    byte[] data = new AuthenticationPacket().createMSCHAP(Util.toASCII("test"));
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP, data).getStatus());
  }

  @Test
  void arapLoginAndServerCheck() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    AuthenticationPacket ap = new AuthenticationPacket();
    byte[] data = ap.createARAP(Util.toASCII("test"));
    AuthenticationPacket reply = login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_ARAP, data);
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, reply.getStatus());
    // The server's answer is the client's second challenge (bytes 8 to 15) encrypted under the
    // password key. verifyARAP needs the challenge kept by ap, the packet that built the data.
    assertTrue(reply.verifyARAP(Util.toASCII("test"), ap.getARAPChallenge()));
    assertFalse(reply.verifyARAP(Util.toASCII("tess"), ap.getARAPChallenge()));
  }

  @Test
  void asciiLoginWithContinue() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    // The user is already named and no data is sent, so the server asks for the password and sets
    // the no-echo flag.
    AuthenticationPacket ask = login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_ASCII, null);
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_GETPASS, ask.getStatus());
    assertEquals(TAC.TAC_PLUS_REPLY_FLAG_NOECHO, ask.getFlags());
    tc.reset();
    // The continue has to use the same session, because the server finds the pending login by
    // session id. Sequence numbers run 1 for the request, 2 for the reply, 3 for the continue and
    // 4 for its reply.
    AuthenticationPacket p = (AuthenticationPacket)tc.authenticationContinue(1, s, 0, Util.toASCII("test"), null);
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, p.getStatus());
    assertEquals(4, p.getPacketHeader().sequenceNumber);
    // The user message passed in the continue is kept on the session.
    assertEquals("test", s.getUserMessage());
  }

  @Test
  void cleartextModeOnClientAndSession() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    tc.enableEncryption(false);
    AuthenticationPacket p = login(tc, session(tc, "demo_user"), TAC.TAC_PLUS_AUTHEN_TYPE_PAP, Util.toASCII("test"));
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, p.getStatus());
    // The server copies the request's flags into its reply header, so the unencrypted bit comes
    // back set.
    assertEquals(TAC.TAC_PLUS_UNENCRYPTED_FLAG, p.getPacketHeader().flags & TAC.TAC_PLUS_UNENCRYPTED_FLAG);

    tc = client(TacacsServer.DEFAULT_SECRET);
    TACACSSession s = session(tc, "demo_user");
    // The same check, this time with encryption off for one session on an encrypting client.
    s.enableEncryption(false);
    p = login(tc, s, TAC.TAC_PLUS_AUTHEN_TYPE_PAP, Util.toASCII("test"));
    assertEquals(TAC.TAC_PLUS_AUTHEN_STATUS_PASS, p.getStatus());
    assertEquals(TAC.TAC_PLUS_UNENCRYPTED_FLAG, p.getPacketHeader().flags & TAC.TAC_PLUS_UNENCRYPTED_FLAG);
  }

  @Test
  void debugTraceShowsRequestAndReply(@TempDir File dir) throws Exception {
    File trace = new File(dir, "trace.txt");
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    tc.enableMultipleSessions(false);
    tc.setDebug(true, trace.getPath());
    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, session(tc, "demo_user"));
    String text = new String(Files.readAllBytes(trace.toPath()), "US-ASCII");
    assertTrue(text.contains("Accounting Request"), text);
    // Flags 0 in the request header means encryption is on and multiple sessions are off.
    assertTrue(text.contains("Type 3[Accounting], Sequence 1, Flags 0,  Length"), text);
    assertTrue(text.contains("Flags 2 START, Authen Method 0 NOT SET"), text);
    assertTrue(text.contains("Accounting Reply"), text);
    // the reply's own bytes: version, type 3, sequence 2, then its clear body
    assertTrue(text.contains("0000  c0 03 02 00"), text);
    assertTrue(text.contains("START recorded"), text);
    assertTrue(text.contains("Server Message 'START recorded for demo_user'"), text);
    assertFalse(text.contains("MultiSess"), text);

    // Once multiple sessions are on, the next request's trace in the same file has to contain
    // [MultiSess].
    tc.enableMultipleSessions(true);
    tc.reset();
    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_STOP, session(tc, "demo_user"));
    assertTrue(new String(Files.readAllBytes(trace.toPath()), "US-ASCII").contains("[MultiSess]"));
  }

  @Test
  void attributeListsAndAVPairMain() throws Exception {
    AttributeList al = new AttributeList();
    al.add("service=shell");
    al.add("cmd", "*", "show");
    al.add(new AVPair("cmd-arg = run"));
    al.add("cmd-arg=ip");
    assertEquals("shell", al.get("service").getValue());
    assertNull(al.get("absent"));
    assertNull(al.getAll("absent"));
    AVPair[] args = al.getAll("cmd-arg");
    assertEquals("run", args[0].getValue());
    assertEquals("ip", args[1].getValue());
    Iterator i = al.iterator();
    assertEquals("service=shell", i.next().toString());
    assertEquals("cmd*show", i.next().toString());
    assertEquals("service=shell\ncmd*show\ncmd-arg=run\ncmd-arg=ip\n", al.toString());
    assertEquals("No attributes present.", new AttributeList().toString());
    assertThrows(TACACSException.class, () -> al.add("no separator"));
    AVPair.main(new String[0]);
  }

  @Test
  void repliesGoToTheirSessionAndARemovedSessionIsAnError() throws Exception {
    TACACSClient tc = client(TacacsServer.DEFAULT_SECRET);
    // Both sessions share one client. The second is sent first, to show that replies are matched
    // by session and not by creation order.
    tc.enableMultipleSessions(true);
    final List<TACACSSession> seen = new ArrayList<TACACSSession>();
    final List<Packet> packets = new ArrayList<Packet>();
    TACACSCallback cb = new TACACSCallback() {
      public void acceptTACACSReply(TACACSSession session, Packet packet) {
        seen.add(session);
        packets.add(packet);
      }
    };
    TACACSSession first = tc.createSession(cb);
    TACACSSession second = tc.createSession(cb);
    first.setName("demo_user");
    second.setName("other");
    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, second);
    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, first);
    assertSame(second, seen.get(0));
    assertSame(first, seen.get(1));
    assertEquals("START recorded for other", second.getServerMessage());
    assertEquals("START recorded for demo_user", first.getServerMessage());
    // the earlier reply keeps its own header after the later one is read
    assertArrayEquals(second.getSessionId(), Arrays.copyOfRange(packets.get(0).headerBytes, 4, 8));

    // A removed session no longer matches the reply's session id. The client then raises a receive
    // error and does not call the callback, so seen stays at 2.
    first.remove();
    assertThrows(ClientReceiveException.class, () -> tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_STOP, first));
    assertEquals(2, seen.size());
  }

  @Test
  void exampleProgramPrintsEachStep() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    // The example program is pointed at this test's server through system properties. They and
    // System.out are restored in finally, so later tests are not affected.
    System.setProperty("tacacs.server", "127.0.0.1");
    System.setProperty("tacacs.port", String.valueOf(server.getPort()));
    try {
      System.setOut(new PrintStream(buf, true));
      Client.main(new String[0]);
    } finally {
      System.setOut(out);
      System.clearProperty("tacacs.server");
      System.clearProperty("tacacs.port");
    }
    String text = buf.toString("US-ASCII");
    assertTrue(text.contains("Client.accept: Server display message: START recorded for demo_user"), text);
    assertTrue(text.contains("Client.accept: Attributes:\naddr=10.1.1.2\nidletime=30"), text);
    // Split with limit -1 keeps trailing empty pieces, so the piece count minus one is the number
    // of matches: "x A y A z A" gives 4 pieces, which is 3 matches.
    assertEquals(3, text.split("Authentication succeeded\\.", -1).length - 1, text);
    assertTrue(text.contains("ARAP succeeded."), text);
    assertTrue(text.contains("Client.accept: Server display message: STOP recorded for demo_user"), text);
    assertFalse(text.contains("Failed"), text);
  }

  @Test
  void wrongSecretIsAReceiveError() throws Exception {
    // The server's MD5 pad differs from the client's, so the body it decodes fails its length
    // checks, and it closes without a reply, which the client reports as a receive error.
    TACACSClient tc = client("not the secret");
    assertThrows(ClientReceiveException.class,
        () -> tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, session(tc, "demo_user")));
  }
}
