package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class TACACSClient
{

    public static final String Version = "1.11";

    /**
     * Used when the constructor is given port 0.
     */
    public static final int DEFAULT_PORT = 49;
    private static final int MINPACKET = Packet.HEADER_LENGTH;
    /**
     * In milliseconds and applied to socket reads, so a reply slower than 10 s fails with an
     * IOException.
     */
    public static final int SOCKET_TIMEOUT = 10000;

    private int TACACSPort;
    private InetAddress TACACSRemote;
    private Socket socket;
    /**
     * Reused for every reply. Each response packet receives its own copy of this array.
     */
    private byte[] packetHeader = new byte[Packet.HEADER_LENGTH];
    private String secret;
    private byte[] secretBytes;
    /**
     * Copied into each session when it is created; later changes do not reach existing sessions.
     */
    private int globalHeaderFlags = 0;
    private int timeout;
    private BufferedOutputStream sbos;
    private BufferedInputStream sbis;
    private Rand rand;
    private boolean debug = false;
    private boolean isContinue;
    private BufferedWriter debugOut;
    private FileWriter debugFile;
    private SessionList sessionList;

    public TACACSClient(InetAddress TACACSRemote, int TACACSPort, String secret) throws SocketException, IOException{
        coreInit(TACACSRemote, TACACSPort, secret, TACACSClient.SOCKET_TIMEOUT);
    }

    public TACACSClient(InetAddress TACACSRemote, int TACACSPort, String secret, int timeout) throws SocketException, 
                                                                                              UnknownHostException, IOException{        
        coreInit(TACACSRemote, TACACSPort, secret, timeout);
    }

    private void coreInit(InetAddress TACACSRemote, int TACACSPort, String secret, 
                          int timeout) throws SocketException, IOException{

        // Set up the random object.
        this.rand = new Rand();

        // Set up initial information
        this.TACACSRemote = TACACSRemote;
        // A port of 0 selects DEFAULT_PORT (49).
        this.TACACSPort = (TACACSPort == 0) ? DEFAULT_PORT : TACACSPort; 

        // Set up the secret data
        this.secretBytes = Util.toASCII(secret);

        // Store the socket timeout
        this.timeout = timeout;
        // Instantiate a new SessionList
        this.sessionList = new SessionList();
        // Encoding is on by default: this clears the unencrypted bit.
        this.enableEncryption(true);
        // Connects at once, so the constructor throws if the server cannot be reached.
        this.reset();
    }

    /**
    * Set up socket information
    */
    public void reset() throws SocketException, IOException{

        // An error while closing is ignored and a new socket is always opened.
        try{
            if(this.socket != null){
                this.socket.close();
                this.socket = null;
            }
        }catch(IOException e){} // Ignore

        this.socket = new Socket(this.TACACSRemote, this.TACACSPort);
        this.socket.setSoTimeout(this.timeout);
        this.sbos = new BufferedOutputStream(socket.getOutputStream());
        this.sbis = new BufferedInputStream(socket.getInputStream());
    }

    /**
    * Sets debugging to ON or OFF, allowing the output to be re-directed to a file.
    * 
    * @param debug Boolean value indicating whether or not to print debugging information
    * @param filename - System.out if null
    */
    public void setDebug(boolean debug, String filename) throws IOException{
        this.debug = debug;
        // With a null filename, output goes to stdout as US-ASCII; otherwise FileWriter replaces
        // any existing file. A file opened by an earlier call is closed first.
        if(this.debugFile != null)
        {
            this.debugOut.close();
        }
        if(filename == null)
	{
	    this.debugFile = null;
	    this.debugOut = new BufferedWriter(new OutputStreamWriter(System.out, "US-ASCII"));
	}
	else
	{
	    this.debugFile = new FileWriter(filename);
	    this.debugOut = new BufferedWriter(this.debugFile);
	}
    }
    
    /**
    * Sets debugging to ON or OFF.
    *
    * @param debug Boolean value indicating whether or not to print debugging information
    *
    * @return boolean value indicating whether debugging was successfully turned on or not
    */
    public boolean setDebug(boolean debug){
        // Returns false only if the stdout writer cannot be created.
        try{
            this.setDebug(debug, null);
        }catch(IOException e){
            System.err.println("Can't write to stdout");
	    return false;
	}
	return true;
    }

    public void logToDebug(String string){
        // Falls back to stdout when there is no writer or a write fails.
        if(this.debugOut != null)
	{
	    try
	    {
	        this.debugOut.write(string, 0, string.length());
		this.debugOut.flush();
	    }
	    catch(IOException ioe)
	    {
	        System.out.println(string);
            }
	}
	else
	{
	    System.out.println(string);
        }
    }

    public void enableEncryption(boolean encrypt){

        if(encrypt)
        {
	    // Affects only sessions created after this call.
	    this.globalHeaderFlags &= ~TAC.TAC_PLUS_UNENCRYPTED_FLAG;
        }
        else
        {
            this.globalHeaderFlags |= TAC.TAC_PLUS_UNENCRYPTED_FLAG;
        }
    }

    public void enableMultipleSessions(boolean multiSess){

        if(multiSess)
        {
            // Multiple sessions on one connection means the single-connect bit is set.
            this.globalHeaderFlags |= TAC.TAC_PLUS_SINGLE_CONNECT_FLAG;
        }
        else
        {
            this.globalHeaderFlags &= ~TAC.TAC_PLUS_SINGLE_CONNECT_FLAG;
        }
    }

    public TACACSSession createSession(TACACSCallback callback){

        // Instantiate a new TACACSSession
        TACACSSession ss = new TACACSSession(callback);
        // The session receives a snapshot of the current client flags.
        ss.setHeaderFlags(this.globalHeaderFlags);
        // Its result is ignored; a duplicate session leaves the list unchanged.
        this.sessionList.add(ss);
        ss.setSessionList(this.sessionList);
        return ss;
    }

    public void removeSession(TACACSSession ss){
        this.sessionList.remove(ss);
    }

    public Packet accounting(int flag, TACACSSession ss) throws ClientSendException, ClientReceiveException, 
                                                    TACACSException{

        // Reset the sequence number
        ss.resetSequenceNumber();

        // Set the flag for the accounting body
        ss.setBodyFlags(flag);

        // Get a new accounting body
        AccountingPacket acnt = new AccountingPacket(ss, this.secretBytes);            
        // The sequence number and body flags are set on the session before the packet is built
        // from it.
        return send(acnt);
    }

    public Packet authorization(int flag, TACACSSession ss) throws ClientSendException,
                                                                        ClientReceiveException, 
                                                                        TACACSException{
        // Set the flag for the authorization body
        ss.setBodyFlags(flag);
        ss.resetSequenceNumber();
        
        AuthorizationPacket at = new AuthorizationPacket(ss, this.secretBytes);
        return send(at);
    }

    public Packet authentication(int flag, TACACSSession ss, byte[] startBdy) throws ClientSendException, ClientReceiveException, 
                                                                     TACACSException{
        // Set the flag for the authentication body
        ss.setBodyFlags(flag);
        ss.resetSequenceNumber();

        AuthenticationPacket auth = new AuthenticationPacket(ss, this.secretBytes);
        auth.setData(startBdy);
	auth.complete(false);
        return send(auth);
    }

    /**
     * Unlike the start calls, this keeps the running sequence number, and abortReason becomes the
     * body flags.
     */
    public Packet authenticationContinue(int flags, TACACSSession ss, int abortReason, 
                                       byte[] message, byte[] data) throws ClientSendException, ClientReceiveException, 
                                                  					TACACSException{

        AuthenticationPacket auth;

        // Set the flag for the continue body
        ss.setBodyFlags(abortReason);
	
	// Create a new AuthenticationPacket
        auth = new AuthenticationPacket(ss, this.secretBytes);
        auth.setData(data);
	auth.setUserMessage(message);
        ss.setUserMessage(Util.toASCII(message));
        auth.complete(true);
	this.send(auth);

        // Returns the sent packet itself, whose contents send has replaced with the response.
        return auth;
    }

    public void close(){
        try{
            this.socket.close();
            this.socket = null;
            if(this.debugFile != null){
                this.debugOut.close();
            }
        }catch(IOException e){} // Ignore
    }

    public String toString(){
        return "TACACS+ Client connected to " + this.TACACSRemote;
    }

    // Return the secret
    public byte[] getSecret(){
        // Returns the internal array; changing it alters the key for all later packets.
        return this.secretBytes;
    }

    private Packet send(Packet outPacket) throws ClientSendException, ClientReceiveException, 
                                         TACACSException{
        if(this.debug)
	{
	    // Shown before sending; displaying clears the packet's header and body fields.
	    logToDebug(outPacket.displayPacket(this.socket));
	}

        // Write the packet to the socket
        try
        {
            // Writes packetBytes, which the packet must have built already.
            this.sbos.write(outPacket.getPacketContents());
            this.sbos.flush();

        }
        catch(IOException e)
        {
	    throw new ClientSendException(e.getMessage());
        }

	try
	{
            // Read the header bytes
	    int readBytes = this.sbis.read(this.packetHeader, 0, Packet.HEADER_LENGTH);

            // Check to make sure that we read the correct number of bytes
            if(readBytes != Packet.HEADER_LENGTH || readBytes == -1)
            {
            	throw new ClientReceiveException("Incomplete packet header read - " +
                	                                       "bytes read " + readBytes +
                        	                               ", expecting " + Packet.HEADER_LENGTH);
            }

            // Extract the session id from the header
            byte[] sessId = new byte[4];

            System.arraycopy(this.packetHeader, Packet.SESSIONID_POSN, sessId, 0, sessId.length);

            // A length with the top bit set comes out negative and is rejected below.
            int length = ByteIterator.concoctInt(this.packetHeader, Packet.LENGTH_POSN);

            if(length < 0)
            {
                throw new ClientReceiveException("Invalid packet body length " + length);
            }

            // A shorter array than length means the stream ended first.
            byte[] dataIn = readBody(length);

	    readBytes = dataIn.length;

	    if(readBytes != length)
	    {
                throw new ClientReceiveException("Incomplete packet body read - " +
                	                                       "bytes read " + readBytes +
                        	                               ", expecting " + length);
            }

            // Search the session list for the right entry
            TACACSSession ss = this.sessionList.find(sessId);

            // Check to see if the entry exists, else throw an exception
            if(ss == null)
            {
                throw new ClientReceiveException("Cannot find the session associated with the Session Id "
                	                                + Util.toHexString(sessId));
            }

            if(!ss.checkServerSequenceNumber(this.packetHeader[Packet.SEQUENCE_POSN] & 0xFF))
            {
                throw new ClientReceiveException("Unexpected sequence number " + (this.packetHeader[Packet.SEQUENCE_POSN] & 0xFF));
            }

            // The body is encoded unless the unencrypted flag is set in the header
            if(((this.packetHeader[Packet.FLAGS_POSN] & 0xFF) & TAC.TAC_PLUS_UNENCRYPTED_FLAG) == 0)
            {

                // Convert the version to a one byte array
                byte[] version = { this.packetHeader[Packet.VERSION_POSN] };

                // Convert the sequence number info an int for decoding
                int sequence = this.packetHeader[Packet.SEQUENCE_POSN] & 0xFF;

		// A bare Packet is enough here, since code() uses only its arguments.
		Packet pkt = new Packet();

                // Decode the packet
                dataIn = pkt.code(dataIn, ss.getSessionId(), this.secretBytes, sequence, version);
            }

            // Store a copy of the response header and the body in the packet
            outPacket.setPacketContents(this.packetHeader.clone(), dataIn);

            // Store the packet response in the session
            ss.setResponsePacket(outPacket);

            if(this.debug)
	    {
                // The response is displayed only after setPacketContents has supplied its header
                // and body again.
                logToDebug(outPacket.displayPacket(this.socket));
            }

            // Runs after the response is stored, so the callback can read it from the session.
            ss.callback();

	}catch(IOException e){
   	    // Read timeouts also end up here.
   	    throw new ClientReceiveException(e.getMessage());
	}
        return outPacket;
    }

    private byte[] readBody(int length) throws IOException{
        // Chunks of at most 8192 bytes keep a large declared length from allocating all at once.
        // 20000 is read as 8192, 8192 and 3616; a length of 0 skips the loop and gives an empty
        // array.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream body = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int total = 0;
        while(total < length){
            int n = this.sbis.read(chunk, 0, Math.min(chunk.length, length - total));
            // At end of stream the bytes read so far are returned; the caller detects the
            // shortfall.
            if(n == -1){
                break;
            }
            body.write(chunk, 0, n);
            total += n;
        }
        return body.toByteArray();
    }

    private void displayError(String msg, int sessionId){
        this.displayError(msg, sessionId, null);
    }

    private void displayError(String msg, int sessionId, Exception e){

        // Local varibles
        String sessStr = new StringBuffer().append("<").append(sessionId).append("> ").toString();
        String temp = new StringBuffer().append('\n').append(sessStr).append("-- ").append(msg).toString();
        String errMsg;

        // Check the exception information
        if(e != null){

            errMsg = new StringBuffer().append("Z").append(e.getMessage()).toString();

            // Check the error message
            if(errMsg == null || errMsg.equals("")){
                temp = new StringBuffer().append(temp).append(" (").append(e.getClass().getName()).append(")").toString();

            }else{
                temp = new StringBuffer().append(temp).append(" (").append(e.getMessage()).append(")").toString();
            }
        }

        temp = new StringBuffer().append(temp).append(" ---\n").toString();

	try
	{
	    // Requires setDebug to have been called so debugOut is set.
	    this.debugOut.write(temp, 0, temp.length());
	    this.debugOut.flush();
        }
	catch(IOException ioe)
	{
	    System.out.println(temp);
        }
    }

}   // End Class TACACSClient
