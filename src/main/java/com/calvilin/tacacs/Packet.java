package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.MD5Digest;
import com.calvilin.tacacs.util.Util;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.StringTokenizer;

/**
* TACACS+ packet: The base class for all TACACS+ packet types.
*
*/
public class Packet {
    
    /**
    * Constants
    */
    protected static final int VERSION_POSN = 0;
    /**
     * Byte offsets of the header fields; the body always starts right after the 12-byte header.
     */
    protected static final int TYPE_POSN = 1;
    protected static final int SEQUENCE_POSN = 2;
    protected static final int FLAGS_POSN = 3;
    protected static final int SESSIONID_POSN = 4;
    protected static final int LENGTH_POSN = 8;
    protected static final int DATA_POSN = 12;

    /**
    * Length of TACACS+ header
    */
    protected static final int HEADER_LENGTH = 12; 
    
    /**
    * Length of an MD5 digest
    */
    protected static final int MD5_LENGTH = 16;

    /**
    * Values used to determine if body represents a request or reply
    */
    protected static final int IS_CONTINUE = 3;
    /**
     * Compared against requestType by getName to choose the "Continue", "Request" or "Reply"
     * label.
     */
    protected static final int IS_REQUEST = 1;
    protected static final int IS_REPLY = 2;

    /**
    * Global variables for this class
    */
    protected byte[] secret;
    /**
     * The session supplies the sequence number, flags and session id at the moment buildHeader
     * runs, not when the packet is constructed.
     */
    protected TACACSSession session;

    /**
     * Captured once at construction and ORed with the session's current flags in buildHeader. A
     * flag set at either time therefore reaches the header, and clearing it on the session later
     * does not remove the captured copy.
     */
    private int globalHeaderFlags;

    /**
    * Raw byte arrays for the packet header and body.
    * This "body" will depend upon the daughter class of this class (authentication, authorization, accounting)
    */
    protected byte[] headerBytes;
    protected byte[] bodyBytes;
    
    /**
    * The major and minor version of the protocol for this packet.
    */
    protected byte[] version = new byte[1];

    /**
    * The complete packet (header and body) as a byte array.
    */
    private byte[] packetBytes;

    /**
    * Specifies what type of request this is to be made to the host.
    */
    protected int requestType;

    /**
    * Creates a <code>Packet</code> with the default values
    */
    protected Packet() { super(); }

    /**
    * Protected constructor used by subclasses
    */
    protected Packet(TACACSSession session, byte[] secret){
        // The session must be non-null, because its header flags are read straight away.
        this.session = session;
	    // The secret array is kept by reference, not copied.
	    this.secret = secret;
	    this.globalHeaderFlags = session.getHeaderFlags();
    }

    /**
    * Returns a byte array containing the header of the TACACS+ packet formatted as follows:
    *
    * Byte         0: major_version/minor_version
    * Byte         1: type (authen, author, acct)
    * Byte         2: sequence number
    * Byte         3: flags (unencrypted, single-connect)
    * Bytes      4-7: session_id
    * Bytes     8-11: length
    
    */
    protected byte[] buildHeader(int type, int length){

        // Always HEADER_LENGTH bytes, whatever the body length.
        byte[] header = new byte[HEADER_LENGTH];
        byte[] b;

        // Major version plus minor version
        header[VERSION_POSN] = version[0];  

        // type of request
        header[TYPE_POSN] = (byte) type;

        // Sequence number
        header[SEQUENCE_POSN] = 
            (byte)this.session.getSequenceNumber();

        // Get the header flags
        header[FLAGS_POSN] = (byte)(this.globalHeaderFlags | 
                                                    this.session.getHeaderFlags());

        // Get the byte array of a session ID
        b = this.session.getSessionId();
        // The session id must hold at least four bytes; they are copied in order to bytes 4-7.
        header[SESSIONID_POSN] = b[0];
        header[SESSIONID_POSN + 1] = b[1];
        header[SESSIONID_POSN + 2] = b[2];
        header[SESSIONID_POSN + 3] = b[3];

        // Set the length in header bytes 8-11
        header[LENGTH_POSN] = (byte)(length >>> 24);
        // With the line above, the length is written big-endian: 300 gives 00 00 01 2C.
        header[LENGTH_POSN + 1] = (byte)(length >>> 16);
        header[LENGTH_POSN + 2] = (byte)(length >>> 8);
        header[LENGTH_POSN + 3] = (byte)(length);

        return header;
    }   

    /**
    * Sets the minor version of a particular packet type
    */
    protected void setMinorVersion(int minorVersion){
        // 0xC0 is the major version in the upper nibble
        this.version[0] = (byte)(0xc0 | minorVersion);
    }
    
    /**
    * Returns the request type
    *
    * @return request type of request
    */
    protected int getRequestType(){
        return this.requestType;
    }

    /**
    * Sets the request type
    *
    * @param type the request type
    */
    protected void setRequestType(int type){
        this.requestType = type;
    }

    /**
    * Encode or decode the body of a TACACS+ packet
    * 
    * A pseudo-random pad is built by applying the MD5 hash algorithm to the following
    * quantities concatenated together in this order:
    *
    * Session_id - this is the session_id field in the packet header
    * Key - the shared secret key known only to the client and server
    * Version - this is the version field in the packet header
    * Seq_no - this is the sequence number field in the packet header
    *
    * If the length of the packet body is greater than 16 bytes, then the MD5 hash is reiterated over the
    * concatenation of (Session_id, Key, version, seq_no, prev_hash), where prev_hash refers to the
    * previous hash computed, until the pad covers the body rounded up to the next 16 byte boundary.
    *
    * The pad is exclusive-ORed with the data. Applying the identical process to encoded data
    * yields the original data.
    *
    * @param dataIn The data to encode or decode
    * @param sessionId The session id
    * @param key The secret shared between server and client
    * @param sequenceNumber The sequence number
    * @param packetVersion The version byte of the packet header
    *
    * @return A byte array containing the encoded or decoded data
    */
    protected byte[] code(byte[] dataIn, byte[] sessionId, byte[] key, int sequenceNumber, byte[] packetVersion){

        // Local variables
        int len = dataIn.length;
        byte[] out;
        
        // The pad covers the length rounded up to 16 bytes; for 20 bytes of data a 32-byte pad is
        // built and only its first 20 bytes are used.
        byte[] md5Pad = createMD5Pad(sessionId, key, sequenceNumber, packetVersion, len);

        // Generate an output byte array the size of the original input byte
        // array, rounded to the next 16 byte boundary.
        out = new byte[getPaddedLength(len)];

        // Encode the entire packet body
        for(int i = 0; i < len; i++)
        {
            // Exclusive-OR each input byte with the pad
            out[i] = (byte)(dataIn[i] ^ md5Pad[i]);
        }

        // Generate the final output byte array, the final array without the length padding
        byte[] dataOut = new byte[len];
        // The rounding is dropped, so the output is exactly as long as the input; empty input
        // gives an empty array.
        System.arraycopy(out, 0, dataOut, 0, len);
        return dataOut;
    }

    /**
    * The crypto padding length.
    * @param length: the length of the requested crypto padding
    * If the requested length is not a multiple of MD5_LENGTH, then the padded length is increased to
    * the next MD5_LENGTH size (i.e. 16 byte) boundary. A length of zero gives MD5_LENGTH.
    *
    * @return the crypto padding length
    */
    private int getPaddedLength(int length){

        // Instantiate a local int
        int paddedLen = ((length + MD5_LENGTH - 1)/ MD5_LENGTH) * MD5_LENGTH;

        // Determine if the value of the padded length is zero
        if(paddedLen == 0){

            // Re-assign the length to the MD5_LENGTH
            paddedLen = MD5_LENGTH;

        }   // End if

        // Return the padded length
        return paddedLen;
    }   

    /**
    * Creates the MD5 pad used to encode or decode a packet body
    *
    * @param sessionId The session id
    * @param key The shared secret
    * @param sequenceNumber The sequence number
    * @param packetVersion The major and minor version number for this packet type
    * @param length The length of the data to be covered by the pad
    *
    * @return the MD5 pad
    */
    private byte[] createMD5Pad(byte[] sessionId, byte[] key, int sequenceNumber, byte[] packetVersion, int length){

        // Instantiate a local byte array of the padded length
        int paddedLen = getPaddedLength(length);

        // Generate a new byte array for the md5 Pad data using the padded length
        byte[] md5Pad = new byte[paddedLen];

        // Single byte holding the sequence number
        byte[] b = new byte[1];

        // Get the digest instantiation
        MessageDigest md5Digest = MD5Digest.get();

        // Begin by hashing the Session_id, KEY, version, seq_no
        md5Digest.update(sessionId);
        // The peer builds the same pad, so session id, key, version, sequence must be hashed in
        // exactly this order.
        md5Digest.update(key);
        md5Digest.update(packetVersion);
        // Only the low 8 bits of the sequence number are used; 257 hashes as 1.
        b[0] = (byte)sequenceNumber;
        md5Digest.update(b);

        // Compute the MD5 hash
        byte[] digest = md5Digest.digest();

        // Update the pad with the digest
        System.arraycopy(digest, 0, md5Pad, 0, MD5_LENGTH);

        // The loop continues to generate the MD5 hash on the concatenation of the session id,
        // key, version, sequence number and previous hash until the pad is filled
        for(int i = MD5_LENGTH; i < paddedLen; i += MD5_LENGTH)
        {
            md5Digest.reset();

            // Hash the Session_id, KEY, version, seq_no, and prev_hash
            md5Digest.update(sessionId);
            md5Digest.update(key);
            md5Digest.update(packetVersion);
            // b still holds the sequence byte set before the loop.
            md5Digest.update(b);
            // Each 16-byte block chains on the previous digest, so blocks must be produced in
            // order.
            md5Digest.update(digest);

            // Compute the new version of the digest
            digest = md5Digest.digest();

            // Update the pad with the digest
            System.arraycopy(digest, 0, md5Pad, i, MD5_LENGTH);

        }   // End for

        // The pad length is a multiple of 16 and never less than 16.
        return md5Pad;
    }   

    /**
    * Sets this packets complete byte array of header and body information.
    *
    * @param packetOut The byte array in which the packet contents will be set.
    */
    protected void setPacketContents(byte[] packetOut){
        // Stored by reference; getPacketContents hands back this same array.
        this.packetBytes = packetOut;
    }

    /**
    * Stores the two components of the packet separately: the header and the packet body.
    *
    * @param header The byte array containing the TACACS+ header information
    * @param body The byte array containing the body (e.g., accounting, authorization, or authentication)
    */
    protected void setPacketContents(byte[] header, byte[] body){
        // Kept by reference; displayPacket sets both fields to null once it has used them.
        this.headerBytes = header;
        this.bodyBytes = body;
    }

    /**
    * Returns the contents of this packet.
    *
    * @return The byte array of all the information contained in the packet
    */
    protected byte[] getPacketContents(){
        return this.packetBytes;
    }

    /**
    * Displays the packet.
    * The header and body bytes are cleared afterwards.
    *
    * @param socket The socket the packet travels on
    *
    * @return String formatted with the information from the TACACS+ packet
    */
    protected String displayPacket(Socket socket){

        StringBuffer buf = new StringBuffer();
        PacketHeader header = null;
        int type = 0;
        String body = null;
        String sessStr;

        // Also reached on a second display, because a display clears both fields.
        if(this.headerBytes == null || this.bodyBytes == null)
        {
            return "No packet data to display.\n";

        }   // End if

        // Instantiate a new PacketHeader class
        header = new PacketHeader(this.headerBytes);

        // Get the type
        type = header.type;
        // The session id is taken from the header bytes and shown in hex.
        sessStr = "<" + Util.toHexString(header.sessionId) + "> ";

        // Determine the type
        switch(type)
        {
            // type for authentication
            case TAC.TAC_PLUS_AUTHEN:

                // Check the type
                if(!(this instanceof AuthenticationPacket))
                {
                    // When the subclass does not match the header type, body stays null and
                    // StringBuffer appends it as "null".
                    break;
                }

                // Get and store the attribute body
                body = ((AuthenticationPacket)this).toBodyString();
                break;

            // type for authorization
            case TAC.TAC_PLUS_AUTHOR:

                // Check the type
                if(!(this instanceof AuthorizationPacket))
                {
                    break;
                }

                // Get and store the attribute body
                body = ((AuthorizationPacket)this).toBodyString();
                break;

            // type for accounting
            case TAC.TAC_PLUS_ACCT:

                // Check the type
                if(!(this instanceof AccountingPacket))
                {
                    break;
                }

                // Get and store the attribute body
                body = ((AccountingPacket)this).toBodyString();
                break;

            default:

                // Append the errorstring
                body = new StringBuffer().append("Unknown packet type ").append(type).append("Can't determine body structure.\n").toString();
                break;

        }   // End case

        buf.append('\n').append(sessStr).append("------------------- ").
            append(getName(type, this.requestType)).append(" -----------------\n");

        // The socket must be non-null and connected.
        buf.append("Host address: ").append(socket.getInetAddress().getHostAddress());
        buf.append(":").append(socket.getPort() ).append('\n');

        buf.append("Packet contents:\n");

        byte[] packetContents = new byte[HEADER_LENGTH + this.bodyBytes.length];
        System.arraycopy(this.headerBytes, 0, packetContents, 0, HEADER_LENGTH);
        System.arraycopy(this.bodyBytes, 0, packetContents, HEADER_LENGTH, 
                                                            this.bodyBytes.length);
 
        buf.append(new ByteIterator(packetContents, false).dump(0, packetContents.length)).append("\n");

        buf.append(header).append("\n\n");

        buf.append(body);

        buf.append(sessStr).append("----------------------------------------------------\n");

        // Set the header bytes and body bytes to null
        this.headerBytes = this.bodyBytes = null;

        // The header and body were cleared above, so displaying again needs a fresh
        // setPacketContents(header, body).
        return buf.toString();
    }

    /**
    * Returns the type name.
    *
    * @return The type name
    */
    protected String getName(int type, int reqType){

        // Local string
        String str;

        // Determine the type
        switch(type)
        {           
            case TAC.TAC_PLUS_AUTHEN:

                str = "Authentication ";

                // Check the request type
                if(reqType == IS_REQUEST)
                {
                    // IS_REQUEST (1) is shown as Start, IS_CONTINUE (3) as Continue,
                    // and every other value as Reply.
                    str = new StringBuffer().append(str).append("Start").toString();

                }
                else if(reqType == IS_CONTINUE)
                {
                    str = new StringBuffer().append(str).append("Continue").toString();

                }
                else
                {
                    str = new StringBuffer().append(str).append("Reply").toString();
                }

                break;

            case TAC.TAC_PLUS_AUTHOR:
                // Only IS_REQUEST (1) shows as Request; any other value shows as Reply.
                str = "Authorization " + (reqType == IS_REQUEST ? "Request" : "Reply");
                break;

            case TAC.TAC_PLUS_ACCT:
                str = "Accounting " + (reqType == IS_REQUEST ? "Request" : "Reply");
                break;

            default:
                str = "Unknown (" + type + ")";
        }

        // Return the string
        return str;
    }

    /**
    * Returns a string that is pretty-printable depending on the
    * AttributeList.toString data.
    *
    * @param attrList The attribute list
    * @param prefix The common string prefix
    *
    * @return The reformatted string
    */
    protected String reformatAttributeString(AttributeList attrList, String prefix){

        // Local variables
        String str = attrList.toString();
        StringBuffer temp = new StringBuffer();

        // Instantiate a new tokenizer with the parameters
        StringTokenizer st = new StringTokenizer(str, "\n");

        // Determine if the tokenizer is empty
        if(st.countTokens() == 0){

            // Return the string representing an empty list
            return "[None]";

        }   // End if 

        // Parse through individual tokens and append the line to buffer, followed by a
        // new line.
        while(st.hasMoreTokens())
        {
            // StringTokenizer skips empty lines, so blank lines in the list are dropped. Every
            // kept line gets the prefix and a trailing newline.
            temp.append(prefix).append(st.nextToken()).append("\n");
        }

        // Return the lines with their prefixes
        return temp.toString();
    }

}   // End Class Packet
