package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

/** 
 *  This class represents a client<->server TACACS+ session.  It contains common fields
 *  such as authentication type and remote client address.  It is also used as a
 *  feedback mechanism, passing server replies to the registered callback.
 *  The sessions are kept track of in a SessionList.
 */
public class TACACSSession {

  private int privLevel;
  private int authenType;
  private int authenMethod;
  private int service;
  private byte[] name;
  private byte[] port;
  private byte[] remAddr;
  private byte[] sessionId;
  private int headerFlags;
  private int status;
  /**
   * -1 marks a session with no packet sent yet; getNextSequenceNumber turns it into 1 and
   * resetSequenceNumber puts it back.
   */
  private int sequenceNumber = -1;
  private int bodyFlags;

  private String serverMessage;
  private String userMessage;

  private AttributeList requestList;
  private AttributeList responseList;

  private TACACSCallback callback;
  private SessionList sessionList;

  private Packet packet;


  /**
   * Takes the id as given and leaves callback null, so callback() on such a session does nothing.
   */
  protected TACACSSession(byte[] sessionId) { 
    this.sessionId = sessionId;
  }

  /**
   * Draws a fresh random 4-byte session id; replies are passed to the given callback.
   */
  protected TACACSSession(TACACSCallback callback) {
    this.callback = callback;
    sessionId = new byte[4];
    (new Rand()).nextBytes(sessionId);
  }


  public void setName(String name) {
    this.name = Util.toASCII(name);
  }

  public void setPort(String port) {
    this.port = Util.toASCII(port);
  }

  public void setPrivLevel(int priv) {
    this.privLevel = priv;
  }


  public void setAuthenType(int authenType) {
    this.authenType = authenType;
  }

  public int getAuthenType() {
    return this.authenType;
  }

  public void setRemoteAddress(String remAddr) {
    this.remAddr = Util.toASCII(remAddr);
  }
  /**
   * Only bit 1 is touched, so other header flags set through setHeaderFlags are kept.
   */
  public void enableEncryption(boolean enable) {
    // bit 1 of the header flags marks the packet body as unencrypted
    if(!enable) {
      headerFlags |= TAC.TAC_PLUS_UNENCRYPTED_FLAG;
    } else {
      headerFlags &= ~TAC.TAC_PLUS_UNENCRYPTED_FLAG;
    }
  }

  protected int getSequenceNumber() {
    return sequenceNumber;
  }


  /** 
   *  According to the protocol spec, the client's sequence numbers are
   *  odd, and the server's are even.  This method returns sequence 
   *  numbers according to the protocol.  It starts with 1, then 3, then
   *  5 ...
   *  After the last client sequence number, 255, another 2 packets are
   *  transmitted by the server.  The final packet has sequence number
   *  0, error reply, to indicate that there are no future sequence 
   *  numbers available.  Therefore the client cannot reuse this 
   *  connection after the 0 packet is received.
   *
   *  When this sequence runs out, the reply flags field in the packet header
   *  will always be 0.  The client must terminate the connection after
   *  this is received or there will be a replay attack.
   *
   *  An alternate interpretation is that the client *can* reuse this
   *  connection after it reaches 0, by simply starting its sequence
   *  numbers back at 1, so the seequence would be 0, 255, 0, 1, 3...
   */
  protected int getNextSequenceNumber() {
    if(sequenceNumber == -1) { 
      //  start the session
      sequenceNumber = 1;
      return sequenceNumber;
    } 
    // Once 0, every later call returns 0 until resetSequenceNumber is called.
    if(sequenceNumber == 0) {
      // exhausted the sequence
      return 0;
    }
    // Odd steps only: 1, 3, ..., 253, 255; the step after 255 gives 257, which is pulled back to 0
    // below.
    sequenceNumber += 2;
    if(sequenceNumber > 255) {
      sequenceNumber = 0;
    }
    return sequenceNumber;
  }

  /**
   *   check the packet sequence number 'sn', making sure that it is
   *   one more than the current sequence number.  If it is not, that
   *   is an indicator of a replay attack.
   */
  protected boolean checkServerSequenceNumber(int sn) {
    // The reply must be exactly one above the last number sent: after 1 the server must answer 2,
    // after 3 it must answer 4. Before any packet (-1) only 0 passes.
    if(sn - 1 == sequenceNumber) {
      return true;
    }  else {
      return false;
    }
     

  }

  protected void resetSequenceNumber() {
    // The next getNextSequenceNumber call starts again at 1.
    sequenceNumber = -1;
  }


  protected void setHeaderFlags(int flags) {
    this.headerFlags = flags;
  }


  protected void setBodyFlags(int bodyFlags) {
    this.bodyFlags = bodyFlags;
  }
  
  protected int getBodyFlags() {
    return bodyFlags;
  }

  protected void setStatus(int status) {
    this.status = status;
  }

  protected int getStatus() {
    return status;
  }

  /**
   * Writes the same field as setAuthenType.
   */
  public void setAuthenticationType(int authenType) {
    this.authenType = authenType;
  }

  public int getAuthenticationType() {
    return authenType;
  }

  public void setService(int service) {
    this.service = service;
  }

  public int getService() {
    return service;
  }

  public byte[] getName() {
    // A missing name is replaced by a stored empty array, so callers never get null and later
    // calls return that same array.
    if(this.name == null) {
      this.name = new byte[0];
    }
    return this.name;
  }

  protected byte[] getPort() {
    // Same null-to-empty rule as getName.
    if(this.port == null) {
      this.port = new byte[0];
    }
    return this.port;
  }

  protected byte[] getRemoteAddress() {
    // Same null-to-empty rule as getName.
    if(this.remAddr == null) {
      this.remAddr = new byte[0];
    }
    return this.remAddr;
  }

  public int getPrivLevel() {
    return this.privLevel;
  }
  public void setRequestAttributes(AttributeList requestList) {
    this.requestList = requestList;
  }

  protected AttributeList getRequestAttributes() {
    return requestList;
  }


  /**
   * Reads the same field as getAuthenType and getAuthenticationType.
   */
  public int getAuthenicationType() {
    return authenType;
  }


  public byte[] getSessionId() {
    return sessionId;
  }


  /**
   *  Protocol related data
   */

  protected int getHeaderFlags() {
    return headerFlags;
  }



  /**
   *  Server response related data
   */

  public String getServerMessage() {
    return serverMessage;
  }

  protected void setServerMessage(String msg) {
    this.serverMessage = msg;
  }

  public String getUserMessage() {
    return userMessage;
  }

  public void setAuthenticationMethod(int authenMethod) {
    this.authenMethod = authenMethod;
  }

  public int getAuthenticationMethod() {
    return this.authenMethod;
  }

  protected void setUserMessage(String msg) {
    this.userMessage = msg;
  }


  /**
   * Passes the packet last stored by setResponsePacket, or null if none was stored.
   */
  protected void callback() throws TACACSException {
    if(callback != null) {
      callback.acceptTACACSReply(this,packet);
    }
  }

  /**
   *  set the current packet as the reply to this session.
   */
  protected void setResponsePacket(Packet packet) throws TACACSException {
    // The packet is stored before its type is checked, so it stays set even when the type is
    // rejected.
    this.packet = packet;
    // Byte 1 of the packet holds the type, read unsigned; the packet's class must match the cast
    // for that type, or a ClassCastException follows.
    int pt = packet.getPacketContents()[Packet.TYPE_POSN] & 0xff;

    switch(pt) {
      case TAC.TAC_PLUS_AUTHEN:
        ((AuthenticationPacket)packet).extract();
        setStatus(((AuthenticationPacket)packet).getStatus());
        setServerMessage(((AuthenticationPacket)packet).getServerMessage());
        break;
      case TAC.TAC_PLUS_AUTHOR:
        ((AuthorizationPacket)packet).extract();
        setStatus(((AuthorizationPacket)packet).getStatus());
        setServerMessage(((AuthorizationPacket)packet).getServerMessage());
        break;
      case TAC.TAC_PLUS_ACCT:
        ((AccountingPacket)packet).extract();
        setStatus(((AccountingPacket)packet).getStatus());
        setServerMessage(((AccountingPacket)packet).getServerMessage());
        break;
      default:
        throw new TACACSException("Unknown packet type: " + pt);
    }

  }

  protected void setSessionList(SessionList sl) {
    this.sessionList = sl;
  }

  public void remove() {
    // setSessionList must have been called first; otherwise sessionList is null.
    sessionList.remove(this);

  }

  public boolean equals(Object o) {
    TACACSSession s = (TACACSSession)o;
    // Sessions are equal when their ids hold the same bytes; all other fields are ignored.
    return Util.cmp(sessionId, s.getSessionId());
  }

  public String toString() {
    return "TACACSSession " + Util.toHexString(sessionId);
  }
}
