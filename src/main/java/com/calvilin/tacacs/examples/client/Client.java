/*
 * Runs one TACACS+ session through a fixed sequence of requests against a server: an accounting
 * start record, an authorization, then CHAP, PAP, MS-CHAP and ARAP logins, and finally an
 * accounting stop record. go() builds the client and session, then changes the session's type,
 * service and attributes before each request. Every request after the first is preceded by
 * tc.reset(). Server replies come back through acceptTACACSReply, which this object receives
 * because it is passed to createSession. The fields session, tc and arapChallenge link the two
 * paths: the callback uses them to verify an ARAP reply or to send a password continue.
 */
package com.calvilin.tacacs.examples.client;

import com.calvilin.tacacs.AccountingPacket;
import com.calvilin.tacacs.AttributeList;
import com.calvilin.tacacs.AuthenticationPacket;
import com.calvilin.tacacs.AuthorizationPacket;
import com.calvilin.tacacs.Packet;
import com.calvilin.tacacs.TAC;
import com.calvilin.tacacs.TACACSCallback;
import com.calvilin.tacacs.TACACSClient;
import com.calvilin.tacacs.TACACSException;
import com.calvilin.tacacs.TACACSSession;
import com.calvilin.tacacs.util.Util;

import java.net.InetAddress;

public class Client implements TACACSCallback {

	  /**
	   * Fixed values for this example, but for the server address and port, which the system
	   * properties tacacs.server and tacacs.port may set; the secret must match the shared key
	   * configured on the TACACS+ server.
	   */
	  String serverAddress = System.getProperty("tacacs.server", "192.168.1.101");
	  String secret = "YOUR_SHARED_SECRET";
	  String name = "demo_user";
	  String password = "test";
	  String clientAddress = "192.168.1.136";
	  String portName = "tty41";

	  private TACACSSession session;
	  private TACACSClient tc;
	  private byte[] arapChallenge;
	  
	  public static void main(String[] args) {
	    // Any exception from go() is only printed, so one failing request skips every step after
	    // it.
	    try {
	      Client c = new Client();
	      c.go();
	    } catch(Exception e) {
	      e.printStackTrace();
	    }
	  }


	  private void go() throws Exception {
	    InetAddress serverIp = InetAddress.getByName(serverAddress);
	    // Integer.getInteger also returns the default 0 when tacacs.port is set but is not a valid
	    // integer.
	    int port = Integer.getInteger("tacacs.port", 0).intValue();  // 0: use default
	    AttributeList al = null;
	    tc = new TACACSClient(serverIp,  port, secret);
	    tc.enableMultipleSessions(false);

	    // Passing this as the callback makes the session call acceptTACACSReply with each reply
	    // packet, so replies are handled there rather than returned here.
	    session = tc.createSession(this);

	    
	    tc.setDebug(true);
	    // The session keeps name, port and remote address as ASCII bytes for every later request
	    // in go(); none of them is changed again.
	    session.setName(name);
	    session.setPort(portName);
	    session.setRemoteAddress(clientAddress);
	    session.setPrivLevel(TAC.TAC_PLUS_PRIV_LVL_USER);

	    
	    // send a start packet
	    System.out.println("Accounting Start.");
	    AttributeList acl = new AttributeList();
	    // The start record carries an empty attribute list. Each later request installs a new
	    // list, because the session holds only one request list at a time.
	    session.setRequestAttributes(acl);
	    session.setAuthenticationMethod(TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS);
	    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_START, session);
	    System.out.println();
	    
	    
	    System.out.println("Authorization.");
	    al = new AttributeList();
	    session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ASCII);
	    session.setService(TAC.TAC_PLUS_AUTHEN_SVC_PPP);

	    al.add("service=ppp");
	    al.add("protocol=ip");
	    al.add("addr=127.0.0.1");
	    al.add("group=none");	    
	    
	    session.setRequestAttributes(al);
	    tc.reset();
	    tc.authorization(17, session);
	    System.out.println();
	    
	    
	    // CHAP
	    System.out.println("CHAP Authentication.");
	    session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_CHAP);
	    session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);
	    // createChap is static, unlike createMSCHAP and createARAP, which are called on an
	    // AuthenticationPacket instance.
	    byte[] data = AuthenticationPacket.createChap("test");
	    tc.reset();
	    tc.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, data);

	    
	    // PAP
	    System.out.println("PAP Authentication.");
	    session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_PAP);
	    session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);
	    byte[] pap = Util.toASCII(password);
	    tc.reset();
	    tc.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, pap);

	    // MS-CHAP
	    System.out.println();
	    System.out.println("MSCHAP authentication");
	    session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP);
	    session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);
	    	    
	    AuthenticationPacket ap = new AuthenticationPacket();
	    byte[] mschap = ap.createMSCHAP(Util.toASCII("test"));
	    tc.reset();
	    tc.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, mschap);

	    
	    // ARAP
	    System.out.println();
	    System.out.println("ARAP authentication.");
	    session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ARAP);
	    session.setService(TAC.TAC_PLUS_AUTHEN_SVC_NONE);

	    // A fresh packet is used so that the challenge read back below belongs to the ARAP request
	    // about to be sent, and not to the MS-CHAP one.
	    ap = new AuthenticationPacket();
	    byte[] arap = ap.createARAP(Util.toASCII("test"));
	    // Save the ARAP challenge; it is needed to verify the server's reply.
	    arapChallenge = ap.getARAPChallenge();

	    tc.reset();
	    tc.authentication(TAC.TAC_PLUS_AUTHEN_LOGIN, session, arap);


	    System.out.println();
	    System.out.println("Stop accounting");
	    // This new list replaces the authorization attributes still held by the session, so the
	    // stop record carries only paks=500.
	    acl = new AttributeList();
	    acl.add("paks=500");
	    session.setRequestAttributes(acl);
	    tc.reset();
	    tc.accounting(TAC.TAC_PLUS_ACCT_FLAG_STOP, session);
	  }


	  /**
	   * Dispatches on the reply's runtime class. Accounting and authorization replies are only
	   * printed. Authentication replies are further split by status, and some statuses trigger
	   * more work.
	   */
	  public void acceptTACACSReply(TACACSSession session, Packet packet) {
	    // accept the reply from the server, do something appropriate
	    int status;
	    
	    if(packet instanceof AccountingPacket) {
	      
	      AccountingPacket p = (AccountingPacket)packet;
	      System.out.println("Client.accept: TACACSReply: Got the session " + session);
	      System.out.println("Client.accept: Server display message: " + p.getServerMessage());
	      System.out.println("Client.accept: Status is " + p.getStatus());
	    } else if(packet instanceof AuthorizationPacket) {
	      AuthorizationPacket p = (AuthorizationPacket)packet;
	      System.out.println("Client.accept: TACACSReply: Got the session " + session);
	      System.out.println("Client.accept: Server display message: " + p.getServerMessage());
		  System.out.println("Client.accept: Status is " + p.getStatus());
		  System.out.println("Client.accept: Attributes:\n" + p.getResponseAttributes());
		  
	    } else if(packet instanceof AuthenticationPacket) {

	      AuthenticationPacket p = (AuthenticationPacket)packet;
	      System.out.println("Client.accept: TACACSReply: Got the session " + session);
	      System.out.println("Client.accept: Server display message: " + p.getServerMessage());

	      System.out.println("Client.accept: Status is " + p.getStatus());
	      
	      status = p.getStatus();
	      switch(status) {
	        case TAC.TAC_PLUS_AUTHEN_STATUS_PASS:
	          // getAuthenType returns whatever go() or the GETPASS branch below set last, so this
	          // check follows the request most recently sent.
	          if(session.getAuthenType() == TAC.TAC_PLUS_AUTHEN_TYPE_ARAP) {
	            try {
	              // The password here must match the one given to createARAP, and arapChallenge
	              // must be the value saved right after that call, or verification fails.
	              boolean ok = p.verifyARAP(Util.toASCII("test"), arapChallenge);
	              if(ok) {
	                System.out.println("ARAP succeeded.");
	              } else {
	                System.out.println("ARAP Failed: the server's reply does not verify.");
	              }
	            } catch(TACACSException t) {
	              System.err.println("ARAP Failed: the DES cipher has a problem: " + t);
	              // A cipher error ends the whole JVM, so no later step in go() runs.
	              System.exit(1);
	            }
	            
	          } else {
	            System.out.println("Client.accept: Authentication succeeded.");
	          }
	          break;
	        case TAC.TAC_PLUS_AUTHEN_STATUS_FAIL:
	          System.out.println("Client.accept: Authentication Failed.");
	          break;
	        case TAC.TAC_PLUS_AUTHEN_STATUS_GETDATA:
	          System.out.println("Client.accept: Server wants data: " + p.getUserMessage());
	          break;
	        case TAC.TAC_PLUS_AUTHEN_STATUS_GETUSER:
	          System.out.println("Client.accept: wants user: " + p.getServerMessage());
	          break;
	        case TAC.TAC_PLUS_AUTHEN_STATUS_GETPASS:
	          System.out.println("Client.accept: wants pass: " + p.getServerMessage());
	          
	          byte[] password = Util.toASCII("test");
	          // An empty byte array is sent as the name argument of the continue.
	          byte[] name = new byte[0];
	          
	          try {
	            // Switches the session to ASCII type before continuing. The reply to this continue
	            // also comes back through this same method, so a repeated GETPASS would send the
	            // password again.
	            session.setAuthenType(TAC.TAC_PLUS_AUTHEN_TYPE_ASCII);
	            tc.reset();
	            tc.authenticationContinue(1, session, 0, password, name);

	          } catch(Exception e) {
	            e.printStackTrace();
	          }	            

	          break;
	        case TAC.TAC_PLUS_AUTHEN_STATUS_RESTART:
	          System.out.println("Client.accept: Restart requested.");
	          break;
	        default:
	          System.out.println("Client.accept: Unknown status: " + status);
	          break;
	      }
	      // The server message is printed a second time here, but only when it is non-empty.
	      if(!p.getServerMessage().equals("")) {
	        System.out.println("Client.accept: loggingserver message: " + p.getServerMessage());
	      }
	    }      

	  }
	  
}
