package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;

/**
* Class PacketHeader: Stores the decoded TACACS+ data
*/
public class PacketHeader {

    /**
    * public data members
    */
    public int version;
    public int type;
    public int sequenceNumber;
    public int flags;
    /**
     * Filled by copying, so changes to headerBytes afterwards do not alter it.
     */
    public byte[] sessionId = new byte[4];
    public int length;
    public byte[] headerBytes;

    /**
    * Creates the packet header data with the passed parameter
    *
    * @param headerIn The header bytes
    */
    protected PacketHeader(byte[] headerIn){

        // Keep a reference to the passed header bytes
        this.headerBytes = headerIn;

        // Store the information in data members after converting the bytes received from the server 
        // to unsigned integers
        this.version = (headerBytes[Packet.VERSION_POSN] & 0xff);
        // Masking with 0xff turns signed bytes into 0-255; the byte 0xC0 becomes 192, not -64.
        this.type = (headerBytes[Packet.TYPE_POSN] & 0xff);
        this.sequenceNumber = (headerBytes[Packet.SEQUENCE_POSN] & 0xff);
        this.flags = (headerBytes[Packet.FLAGS_POSN] & 0xff);
     
        // Copy the session id
        System.arraycopy(this.headerBytes, Packet.SESSIONID_POSN, this.sessionId, 0, 4);
        // Reads the body length from bytes 8-11 of the same array.
        this.length = ByteIterator.concoctInt(headerBytes, Packet.LENGTH_POSN);
    }

    /**
    * Returns a string representation of a TACACS+ packet response header.
    *
    * @return A string representation of a TACACS+ packet response header
    */
    public String toString(){

        // Local variables
        StringBuffer buf = new StringBuffer();
        // The upper nibble is printed as the major version and the lower one as the minor; 0xC1
        // prints as "12.1".
        buf.append("Version ").append(this.version >>> 4).append('.').append((this.version & 0xF) ).
            append(", ");

        buf.append("Type ").append(this.type).append("[");

        switch(this.type)
        {

            case TAC.TAC_PLUS_AUTHEN:

                buf.append("Authentication");
                break;

            case TAC.TAC_PLUS_AUTHOR:

                buf.append("Authorization");
                break;

            case TAC.TAC_PLUS_ACCT:

                buf.append("Accounting");
                break;

            default:

                buf.append("Unknown");
                break;

        }   // End case

        buf.append("], ");
        buf.append("Sequence ").append(this.sequenceNumber).append(", ");
        buf.append("Flags ").append(this.flags).append(", ");

        // Bit 0x01 set means the body was sent without encoding.
        String unencryptedFlag = ((this.flags & TAC.TAC_PLUS_UNENCRYPTED_FLAG) == 0) ? "" : "Unencoded";
        // Bit 0x04 set prints as "MultiSess".
        String sessionFlag = ((this.flags & TAC.TAC_PLUS_SINGLE_CONNECT_FLAG) == TAC.TAC_PLUS_SINGLE_CONNECT_FLAG) ?
                                 "MultiSess": "";

        // Brackets appear only when at least one flag label is present.
        if(unencryptedFlag.length() > 0 || sessionFlag.length() > 0)
        {

            buf.append("[");

            if(unencryptedFlag.length() > 0)
            {
                buf.append(unencryptedFlag);

            }   // End if

            if(unencryptedFlag.length() > 0 && sessionFlag.length() > 0)
            {
                buf.append(" ");

            }   // End if

            if(sessionFlag.length() > 0)
            {
                buf.append(sessionFlag);

            }

            buf.append("]");

        }   // End if

        buf.append(" Length ").append(this.length);

        // Return a string representation of the TACACSPacket
        return buf.toString();

    }   // End method "toString"

}   // End Class PacketHeader
