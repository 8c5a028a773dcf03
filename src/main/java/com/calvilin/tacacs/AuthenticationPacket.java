/*
 * Builds outgoing TACACS+ authentication packets and parses authentication replies. On the client
 * side, complete chooses buildRequest for a start packet or buildContinueRequest for a continue
 * packet. Each lays out a body from the session and from the data or user-message fields, encodes
 * it unless the unencrypted header flag is set, and prepends a header. Each also stores the header
 * and plain body through setPacketContents and records requestType. The reply constructor hands
 * raw header and body bytes to extract, which fills the status, flags, message and data fields.
 * toBodyString later reads the stored body back according to requestType.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.MD5Digest;
import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import java.security.MessageDigest;

/**
 * One instance serves as either a request or a reply. dataBytes is shared by both roles: it is
 * outgoing data while building and parsed reply data after extract. The CHAP, MS-CHAP and ARAP
 * helpers produce byte arrays a caller can pass to setData.
 */
public class AuthenticationPacket extends Packet {

    /** Challenge length */
    private static final int CHAP_CHALLENGE_LENGTH = 20;

	/**
	 * The PacketHeader for this object.
	 */
    private PacketHeader packetHeader;

	/**
	 * The PacketBody for this object.
	 */
	private PacketBody packetBody;

    /**
     * Holds a message from the TACACS server.
     */
    private String serverMessage;
    
    /** 
     * Holds a message from a user.
     */
    private byte[] userMessage;
    
    /**
     * Holds an optional data field.
     */
    private byte[] dataBytes;
    
    /**
     * The authentication status.
     */
    private int status;
    
    /**
     * Flags from the server reply.
     */
    private int flags;
    
    /**
     * MS-CHAP identifier value.
     */
    private byte msCHAPIdent;
    
    /**
     * Storage for the ARAP response challenge.
     */
    private byte[] respARAPChallenge;
    
/******************************************************************************* 
 * CONSTRUCTORS
 ******************************************************************************/
    
    // To be called for normal client usage
    public AuthenticationPacket() { }
    
    // To be called for server packet parsing
    protected AuthenticationPacket(byte[] header, byte[] body) throws TACACSException {
    	// The raw header and body go into the inherited fields first, because extract reads
    	// bodyBytes and headerBytes directly.
    	headerBytes = header;
    	bodyBytes = body;
        // extract sets requestType to IS_REPLY again, so both steps leave the packet marked as a
        // reply.
        super.setRequestType(IS_REPLY);
        extract();
    }
    
    protected AuthenticationPacket(TACACSSession ses, byte[] secret) throws TACACSException {
    	// Unlike the reply constructor, this one ties the packet to a session and secret, which
    	// the build methods read for every field and for encoding.
    	super(ses, secret);
        ses.getNextSequenceNumber();
    }
    
/******************************************************************************* 
 * ANYTHING THAT IS IN COMMON FOR STARTTING A NEW AUTHENTICATION SESSION
 ******************************************************************************/
  
    public String getStatusName(int status) {
        // Maps a reply status code to a label for display. Any code outside the eight known
        // constants falls to the default branch, so 99 gives "UNKNOWN - 99".
        String statusString;
        switch (status) {
            case TAC.TAC_PLUS_AUTHEN_STATUS_PASS:
                statusString = "PASS";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_FAIL:
                statusString = "FAIL";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETDATA:
                statusString = "GET DATA";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETUSER:
                statusString = "GET USER";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_GETPASS:
                statusString = "GET PASSWORD";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_RESTART:
                statusString = "RESTART";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_ERROR:
                statusString = "ERROR";
                break;
            case TAC.TAC_PLUS_AUTHEN_STATUS_FOLLOW:
                statusString = "FOLLOW";
                break;
            default:
                statusString = "UNKNOWN - " + status;
                break;
        }
        return statusString;
    }
    
/*******************************************************************************
 * REQUEST HEADER AND BODY
 ******************************************************************************/

    protected void complete(boolean isContinue) throws TACACSException {
    	// Each builder already stores the header and plain body through the two-argument
    	// setPacketContents. This call then passes the complete header-plus-encoded-body array to
    	// the one-argument form.
    	super.setPacketContents(isContinue ? buildContinueRequest() : buildRequest());
    }
    
    protected byte[] buildRequest() throws TACACSException {
        // Builds a START body. The first eight octets are body flags, privilege level,
        // authentication type, service and the four field lengths, followed by the user, port,
        // remote address and data bytes in that order.
        int userLength = session.getName().length;
        int portLength = session.getPort().length;
        int remAddrLength = session.getRemoteAddress().length;
        int protocol = session.getAuthenType();
        
        // PAP, CHAP, ARAP and MS-CHAP select minor version one, and every other type uses the
        // default. The choice is made before the body is encoded and the header is built.
        switch (protocol) {
        	case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
            	setMinorVersion(TAC.MINOR_VER_ONE);
            	break;
            default:
            	setMinorVersion(TAC.MINOR_VER_DEFAULT);
            	break;
        }
        
        // A missing data field becomes empty, so the data length octet is 0 and the copy below
        // moves nothing.
        if (dataBytes == null) {
            dataBytes = new byte[]{};
        }
        
        int dataLength = dataBytes.length;
        // Each length occupies one octet after a cast to byte. For example, a 5-byte user, 4-byte
        // port, 9-byte address and no data give a body of 8+5+4+9+0 = 26 bytes.
        byte[] bodyBytes = new byte[8 + userLength + portLength + remAddrLength + dataLength];
        int size = bodyBytes.length;
        
        int index = 0;
        bodyBytes[index++] = (byte)session.getBodyFlags();
        bodyBytes[index++] = (byte)session.getPrivLevel();
        bodyBytes[index++] = (byte)session.getAuthenticationType();
        bodyBytes[index++] = (byte)session.getService();
        bodyBytes[index++] = (byte)userLength;
        bodyBytes[index++] = (byte)portLength;
        bodyBytes[index++] = (byte)remAddrLength;
        bodyBytes[index++] = (byte)dataLength;
        
        System.arraycopy(session.getName(), 0, bodyBytes, index, userLength);
        index += userLength;
        System.arraycopy(session.getPort(), 0, bodyBytes, index, portLength);
        index += portLength;
        System.arraycopy(session.getRemoteAddress(), 0, bodyBytes, index, remAddrLength);
        index += remAddrLength;
        // After the remote-address copy, index points just past it, so the data bytes fill the
        // tail of the array exactly.
        System.arraycopy(dataBytes, 0, bodyBytes, index, dataLength);
        
        // encode the body unless the header flags mark it as unencrypted
        byte[] codedBytes = bodyBytes;
        if ((session.getHeaderFlags() & TAC.TAC_PLUS_UNENCRYPTED_FLAG) == 0) {
        	codedBytes = code(bodyBytes, session.getSessionId(), secret, session.getSequenceNumber(), version);
        }
        // The header is sized from the plain body length, size, while the packet below appends
        // codedBytes after the header.
        byte[] headerBytes = buildHeader(TAC.TAC_PLUS_AUTHEN, size);
        byte[] packetBytes = new byte[size + headerBytes.length];
        System.arraycopy(headerBytes, 0, packetBytes, 0, headerBytes.length);
        System.arraycopy(codedBytes, 0, packetBytes, headerBytes.length, codedBytes.length);

        // The header and the unencoded body are stored, not codedBytes, so toBodyString can read
        // the fields without decoding.
        super.setPacketContents(headerBytes, bodyBytes);
        // This marks the stored body as a START layout, so toBodyString parses it with the
        // eight-octet field order.
        requestType = IS_REQUEST;
        return packetBytes;
    }

    // use byte[] instead of Strings to account for more than one encoding 
    protected byte[] buildContinueRequest() throws TACACSException {
        
        // A missing user message becomes empty, giving a zero length field instead of a failure at
        // .length.
        if (userMessage == null) {
            userMessage = new byte[]{};
        }
        
        int userMsgLength = userMessage.length;
        if (dataBytes == null) {
            dataBytes = new byte[]{};
        }
        
        int dataLength = dataBytes.length;
        int protocol = session.getAuthenType();
        
        switch (protocol) {
        	case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
            case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
            	setMinorVersion(TAC.MINOR_VER_ONE);
            	break;
            default:
            	setMinorVersion(TAC.MINOR_VER_DEFAULT);
            	break;
        }
        
        // A CONTINUE body has a five-octet fixed part: user-message length and data length, each
        // two bytes, then one flag octet, followed by the message and data.
        byte[] bodyBytes = new byte[5 + userMsgLength + dataLength];
        int size = bodyBytes.length;
        
        int i = 0;
        // Each length is written high byte first. For example, a 300-byte message gives 300>>>8 =
        // 1 and 300&0xff = 44, so the two octets are 0x01 0x2C.
        bodyBytes[i++] = (byte)(userMsgLength >>> 8);   
        bodyBytes[i++] = (byte)(userMsgLength & 0xff);
        bodyBytes[i++] = (byte)(dataLength >>> 8);
        bodyBytes[i++] = (byte)(dataLength & 0xff);
        // The flag octet comes from the same session body flags used as the first octet of a START
        // body. toBodyString tests this octet for the abort bit.
        bodyBytes[i++] = (byte)session.getBodyFlags();
        
        System.arraycopy(userMessage, 0, bodyBytes, i, userMsgLength);
        i += userMsgLength;
        System.arraycopy(dataBytes, 0, bodyBytes, i, dataLength);
        
        // encode the body unless the header flags mark it as unencrypted
        byte[] codedBytes = bodyBytes;
        if ((session.getHeaderFlags() & TAC.TAC_PLUS_UNENCRYPTED_FLAG) == 0) {
        	codedBytes = code(bodyBytes, session.getSessionId(), secret, session.getSequenceNumber(), version);
        }
        byte[] headerBytes = buildHeader(TAC.TAC_PLUS_AUTHEN, size);
        byte[] packetBytes = new byte[size + headerBytes.length];
        System.arraycopy(headerBytes, 0, packetBytes, 0, headerBytes.length);
        System.arraycopy(codedBytes, 0, packetBytes, headerBytes.length, codedBytes.length);
        
        // As with the START path, the plain body is kept for toBodyString. requestType IS_CONTINUE
        // tells it to use the five-octet layout.
        super.setPacketContents(headerBytes, bodyBytes);
        requestType = IS_CONTINUE;
        return packetBytes;
    }
    
/*******************************************************************************
 * RESPONSE HEADER AND BODY
 ******************************************************************************/
    
    protected void extract() {
        // This reads the reply body in order: a status octet, a flags octet, a two-byte
        // server-message length, a two-byte data length, then the message and data bytes.
        ByteIterator it = new ByteIterator(bodyBytes, false);
        status = it.readUnsignedByte();
        // Masking with 0x0FF turns the signed byte into 0..255, matching the unsigned read used
        // for status.
        this.flags = it.readByte() & 0x0FF;
        int serverMsgLength = it.readUnsignedShort();
        int dataLength = it.readUnsignedShort();
        
        // This is a byte-array pun so don't go crazy with encoding.
        byte[] serverMsgBytes = new byte[serverMsgLength];
        // The server message is read first because the data bytes follow it directly in the body.
        it.read(serverMsgBytes);
        // The message bytes go through Util.toASCII, not a charset-aware decoder.
        serverMessage = Util.toASCII(serverMsgBytes);
        // dataBytes is replaced with the reply's data, so any data set earlier for a request is no
        // longer available from getData.
        dataBytes = new byte[dataLength];
        it.read(dataBytes);
        requestType = IS_REPLY;
        // The header and body wrappers are created only here, so getPacketHeader and getPacketBody
        // return null on a packet that was built rather than parsed.
        packetHeader = new PacketHeader(headerBytes);
        packetBody = new PacketBody(packetHeader, bodyBytes);
    }   
    
/*******************************************************************************
 * GETTERS AND SETTERS
 ******************************************************************************/
    
    public String getServerMessage() {
        return serverMessage;
    }
    
    public String getUserMessage() {
        // Returns the message set by setUserMessage, converted with Util.toASCII. If nothing was
        // set and no continue body was built, userMessage is still null.
        return Util.toASCII(userMessage);
    }
    
    public byte[] getData() {
        // After extract, this is the reply's data field. Before that, it is whatever setData
        // stored, or the empty array substituted by a build method.
        return dataBytes;
    }
    
    public int getStatus() {
        return status;
    }

    public PacketHeader getPacketHeader() {
    	return this.packetHeader;
    }

    protected PacketBody getPacketBody() {
    	return this.packetBody;
    }
    
    public void setUserMessage(byte[] msg) {
        userMessage = msg;
    }
    
    public void setData(byte[] bytes) {
        dataBytes = bytes;
    }
    
    public int getFlags() {
    	return this.flags;
    }
    
    /*** AUTH CHAP *****/
    public static byte[] createChap(String password) {
        // This builds a CHAP data field from a random 20-byte challenge and a random one-byte
        // identifier. The MD5 digest covers the identifier, the ASCII password bytes and the
        // challenge, in that order.
        byte[] challenge = new byte[CHAP_CHALLENGE_LENGTH];
        Rand r = new Rand();
        r.nextBytes(challenge);
        byte[] ident = new byte[1];
        r.nextBytes(ident);
        MessageDigest md5 = MD5Digest.get();
        md5.update(ident);
        md5.update(Util.toASCII(password));
        md5.update(challenge);
        byte[] data = md5.digest();
        // The result is laid out as identifier, challenge, then digest. With a 16-byte MD5 digest
        // that is 1+20+16 = 37 bytes.
        byte[] newchal = new byte[1 + CHAP_CHALLENGE_LENGTH + MD5_LENGTH];
        int i = 0;
        newchal[i++] = ident[0];
        System.arraycopy(challenge, 0, newchal, i, CHAP_CHALLENGE_LENGTH);
        i += CHAP_CHALLENGE_LENGTH;
        System.arraycopy(data, 0, newchal, i, MD5_LENGTH);
        return newchal;
    }
    
    /*** AUTH MS-CHAP *****/
    /**
     * Creates a response for MS-CHAP v1.
     * 
     * The response packet looks like:
     * 
     *     LM-response     = 24 octets,  LAN Manager response 
     *     NT-Response     = 24 octets, Microsoft NT response
     *     Flags           =  1 octet,  One byte flag value
     * 
     *The structure of the Flags octet is shown below
     *
     *     NT RESPONSE   LM RESPONSE   Flag/Byte Value
     *     Used          Ignored       0x01
     *     Ignored       Used          0x00
     *
     * @param password
     * @throws TACACSException
     */
	public byte[] createMSCHAP(byte[] password) throws TACACSException {
		// This uses a fresh challenge from MSChap.createChallenge. The identifier is derived from
		// the value kept in msCHAPIdent, so each call on the same instance starts from the
		// previous call's identifier.
		MSChap msChap = new MSChap();
		byte[] challenge = MSChap.createChallenge();
		msCHAPIdent = msChap.getIdent(msCHAPIdent);
		// The response is 49 bytes: the LM response at offset 0, the NT response at offset 24, and
		// the flag octet at offset 48.
		byte[] response = new byte[24 + 24 + 1];
		byte[] lmResp = msChap.LmChallengeResponse(challenge, password);
		System.arraycopy(lmResp, 0, response, 0, lmResp.length);
		byte[] ntResp = msChap.NtChallengeResponse(challenge, password, false);
		System.arraycopy(ntResp, 0, response, 24, ntResp.length);
		// A flag value of 1 selects the NT response, per the table above.
		response[48] = 1;  // lm ignored
		int j = 0;
        // The output is the identifier octet, then the challenge, then the 49-byte response. Its
        // total length is 1 + challenge.length + 49.
        byte[] msCHAP = new byte[1 + challenge.length + response.length];
        msCHAP[j++] = msCHAPIdent;
        System.arraycopy(challenge, 0, msCHAP, j, challenge.length);
        j += challenge.length;
        System.arraycopy(response, 0, msCHAP, j, response.length);
        return msCHAP;
	}
    
	/*** AUTH ARAP *****/
	/**
	 * Creates a challenge response for ARAP.  
	 *  
	 * @param password
	 */
    public byte[] createARAP(byte[] password) throws TACACSException {
		ARAP arap = new ARAP();
		// The response challenge is captured from the same ARAP object that built the response, so
		// getARAPChallenge returns null until createARAP has run.
		byte[] resp = arap.createResponse(password);
		this.respARAPChallenge = arap.getResponseChallenge();
		return resp;
    }
    
    public byte[] getARAPChallenge() {
    	return this.respARAPChallenge;
    }
    
    public boolean verifyARAP(byte[] password, byte[] chal) 
    	throws TACACSException {
    	ARAP arap = new ARAP();
    	// The password and challenge are checked against getData(), which after extract holds the
    	// data field of the server reply.
    	return arap.verify(password, chal, getData());
    }
    
    protected String toBodyString() {
    	// This renders the stored body as text, choosing the layout from requestType. A START body
    	// is read octet by octet, a CONTINUE body reads its two lengths and flag octet, and a
    	// reply uses the fields already filled by extract.
    	StringBuffer text = new StringBuffer();
    	
    	if (requestType == IS_REQUEST) {
    		// start request
    		ByteIterator it = new ByteIterator(bodyBytes, false);
    	    // The first body octet is read as the action. Any value not matching LOGIN, CHPASS or
    	    // SENDAUTH is shown as "UNKNOWN - n".
    	    int action = it.readUnsignedByte();
            text.append("Action ").append(action).append(' ');
            switch (action) {
                case TAC.TAC_PLUS_AUTHEN_LOGIN:
                    text.append("LOGIN");
                    break;
                case TAC.TAC_PLUS_AUTHEN_CHPASS:
                    text.append("CHANGE PASSWORD");
                    break;
                case TAC.TAC_PLUS_AUTHEN_SENDAUTH:
                    text.append("SEND AUTHENTICATION CREDENTIALS");
                    break;
                default:
                    text.append("UNKNOWN - " + action);
                    break;
            }
            
            int privLevel = it.readUnsignedByte();
            text.append(", Priv Level ").append(privLevel);
            
            int authenType = it.readUnsignedByte();
            text.append(", Authen Type ").append(authenType).append(' ');
            
            switch (authenType) {
            	case TAC.TAC_PLUS_AUTHEN_TYPE_ASCII:
            		text.append("ASCII");
            		break;
            	case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
            		text.append("PAP");
            		break;
            	case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
            		text.append("CHAP");
            		break;
            	case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
            		text.append("ARAP");
            		break;
            	case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
            		text.append("MSCHAP");
            		break;
            	default:
            		text.append("UNKNOWN");
            		break;
            }
            
            int service = it.readUnsignedByte();
            text.append(", Service ");
            
            switch (service) {
	            case TAC.TAC_PLUS_AUTHEN_SVC_NONE:
	            	text.append("NONE");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_LOGIN:
	            	text.append("LOGIN");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_ENABLE:
	            	text.append("ENABLE");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_PPP:
	            	text.append("PPP");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_ARAP:
	            	text.append("ARAP");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_PT:
	            	text.append("PT");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_RCMD:
	            	text.append("RCMD");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_X25:
	            	text.append("X25");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_NASI:
	            	text.append("NASI");
	            	break;
	            case TAC.TAC_PLUS_AUTHEN_SVC_FWPROXY:
	            	text.append("FWPROXY");
	            	break;
	            default:
	            	text.append("UNKNOWN");
	            	break;
            }
            
            text.append('\n');
            
            // user, port, remAddr, data
            int user = it.readUnsignedByte(); 
            // The four length octets come before all variable fields, so each array below is sized
            // from its length and read in the same order the builder wrote them.
            int port = it.readUnsignedByte();
            int remAddr = it.readUnsignedByte();
            int dataLen = it.readUnsignedByte();
            
            byte[] userBytes = new byte[user];
            it.read(userBytes);
            text.append("User ");
            text.append(userBytes.length == 0 ? "[none]" : Util.toASCII(userBytes));
            
            byte[] portBytes = new byte[port];
            it.read(portBytes);
            text.append(", Port ");
            text.append(portBytes.length == 0 ? "[none]" : Util.toASCII(portBytes));
            
            byte[] remAddrBytes = new byte[remAddr];
            it.read(remAddrBytes);
            text.append(", Remote Address ");
            text.append(remAddrBytes.length == 0 ? "[none]" : Util.toASCII(remAddrBytes));

            byte[] dataBytes = new byte[dataLen];
            it.read(dataBytes);
            // Data is shown in brackets when every byte is printable ASCII, otherwise as 0x hex.
            // An empty field shows as "[none]".
            text.append("\nData (").append(dataLen).append(") ");
            if (dataBytes.length == 0) {
            	text.append("[none]");
            } else if (Util.isPrintableASCII(dataBytes, 0, dataBytes.length)) {
            	text.append("[").append(Util.toASCII(dataBytes)).append("]");
            } else {
            	text.append("0x").append(Util.toHexString(dataBytes));
            }
            text.append("\n");

    	} else if (requestType == IS_CONTINUE) {
    		// continue request
        	ByteIterator it = new ByteIterator(bodyBytes, false);
        	// The two lengths are read as two-byte values in the same order buildContinueRequest
        	// wrote them: user message first, then data.
        	short userMsgLen = it.readShort();
        	short dataLen = it.readShort();
        	int flags = it.readUnsignedByte();
        	text.append("Flags ").append(flags).append(' ');
        	// Only the abort bit of the flag octet is named. Other set bits appear only in the
        	// numeric value printed before it.
        	if ((flags & TAC.TAC_PLUS_CONTINUE_FLAG_ABORT) == TAC.TAC_PLUS_CONTINUE_FLAG_ABORT) {
        		text.append("ABORT");
        	}
         	
        	byte[] userMsgBytes = new byte[userMsgLen];
        	it.read(userMsgBytes);
        	text.append("\nUser Message ");
            text.append(userMsgBytes.length == 0 ? "[none]" : Util.toASCII(userMsgBytes));
        	
            byte[] dataBytes = new byte[dataLen];
            it.read(dataBytes);
            text.append("\nData (").append(dataLen).append(") ");
            if (dataBytes.length == 0) {
            	text.append("[none]");
            } else if (Util.isPrintableASCII(dataBytes, 0, dataBytes.length)) {
            	text.append("[").append(Util.toASCII(dataBytes)).append("]");
            } else {
            	text.append("0x").append(Util.toHexString(dataBytes));
            }
        	text.append('\n');
        	
    	} else if (requestType == IS_REPLY) {
    		// server reply
    		int status = getStatus();
    		text.append("Status ").append(status).append(" ")
    			.append(getStatusName(status));
    		
    		int flags = getFlags();
    		text.append(", Flags ").append(flags).append('\n');
    		// The NOECHO bit is reported on a line after the status and flags.
    		if ((flags & TAC.TAC_PLUS_REPLY_FLAG_NOECHO) == TAC.TAC_PLUS_REPLY_FLAG_NOECHO) {
    			text.append("NO ECHO");
    		}
    		text.append("\n");
    		
    		String serverMsg = getServerMessage();
    			
    		text.append("Server Message ");
    		// A non-empty server message is quoted if it converts back to printable ASCII bytes
    		// and is otherwise shown as hex.
    		if (serverMsg.length() > 0) {
    			byte[] bytes = Util.toASCII(serverMsg);
	    		if (Util.isPrintableASCII(bytes, 0, bytes.length)) {
	    			text.append("'").append(serverMsg).append("'");
	    		} else {
	    			text.append("0x").append(Util.toHexString(bytes));
	    		}
    		} 
    		else {
    			text.append("[none]");
    		}
    		text.append("\n");
    		byte[] dataBytes = getData();
    		text.append("Data ");
    		// The reply data takes the same three forms as the request data: "[none]", bracketed
    		// ASCII, or 0x hex.
    		if (dataBytes.length == 0) {
    			text.append("[none]");
    		} else if (Util.isPrintableASCII(dataBytes, 0, dataBytes.length)) {
    			text.append("[").append(Util.toASCII(dataBytes)).append("]");
    		} else {
    			text.append("0x").append(Util.toHexString(dataBytes));
    		}
    		text.append("\n");
		} else {
			// A requestType other than the three known kinds yields only this one-line marker.
			return "Unknown body type: " + requestType;
		}
    	return text.toString();
    }
}
