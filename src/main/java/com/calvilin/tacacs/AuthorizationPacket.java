/*
 * Builds TACACS+ authorization requests from values already set on a session, and parses
 * authorization replies into a status, server message, data bytes and attribute strings. A request
 * is made by the session constructor: it advances the session's sequence number, then buildRequest
 * lays out the body, encodes it with code unless the unencrypted header flag is set, and stores
 * the header and the packet. A reply is made by the byte-array constructor, which stores the
 * header and body and calls extract. toBodyString renders either kind, choosing its layout from
 * the request type.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

/**
 * Represents an authorization request and a response.
 */
public class AuthorizationPacket extends Packet {

    /**
     * Set only by extract, from the reply's server-message field read as ASCII; it stays null on a
     * built request.
     */
    String serverMessage;
    // the below are not used in the request, only the response
    private byte[] dataBytes;
    /**
     * Filled by extract with one string per attribute length read from the reply; it stays null on
     * a request, so it is read only in the reply branch of toBodyString.
     */
    AttributeList responseAttributes;
    /**
     * First unsigned byte of the reply body, compared against the TAC_PLUS_AUTHOR_STATUS
     * constants; it stays 0 on a request.
     */
    int status;


    //////////////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////////////

    // created from a packet passed in...
    protected AuthorizationPacket(byte[] headerBytes, byte[] bodyBytes) throws TACACSException {

        // standard header values
        this.headerBytes = headerBytes;
        // extract parses these bytes as given, with no decoding step here, so the caller must pass
        // an already decoded body.
        this.bodyBytes = bodyBytes;
        // Set before extract runs, and set again at the end of extract.
        super.setRequestType(IS_REPLY);

        // extract the packet
        extract();
    }


    // creates new packet using the values that the user already set in the session
    protected AuthorizationPacket(TACACSSession session, byte secret[]) throws TACACSException {
        // The secret passed here is later given to code when buildRequest encodes the body.
        super(session, secret);
        // initialize packet values
        session.getNextSequenceNumber();
        buildRequest();
    }


    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////

    public String getStatusName(int status) {
        // Any value that matches none of the five constants gives "UNKNOWN".
        switch (status) {
            case TAC.TAC_PLUS_AUTHOR_STATUS_PASS_ADD:
                return "PASS - ADDED";
            case TAC.TAC_PLUS_AUTHOR_STATUS_PASS_REPL:
                return "PASS - REPLACED";
            case TAC.TAC_PLUS_AUTHOR_STATUS_FAIL:
                return "FAIL";
            case TAC.TAC_PLUS_AUTHOR_STATUS_ERROR:
                return "ERROR";
            case TAC.TAC_PLUS_AUTHOR_STATUS_FOLLOW:
                return "FOLLOW";
            default:
                return "UNKNOWN";
        }
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Abstract Methods Implemented (from Packet)
    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Construct the contents and header from previously set values in the session.
     */
    protected void buildRequest() throws TACACSException {
        // Get previously set values
        AttributeList attributes = session.getRequestAttributes(); // can be null
        // Replacing null with an empty list lets both attribute blocks be built below without null
        // checks.
        if (attributes == null)
            attributes = new AttributeList();
        byte[] attributesCountBytes = attributes.buildDataCountBlock();
        byte[] attributeBytes = attributes.buildDataBlock();
        // Each of these lengths is later written as one byte, so the cast keeps only the low eight
        // bits; the fields must stay within 0..255 bytes.
        int userLength = session.getName().length;
        int portLength = session.getPort().length;
        int remoteAddressLength = session.getRemoteAddress().length;

        // Size of the body
        setMinorVersion(TAC.MINOR_VER_DEFAULT);
        // The 7 fixed bytes are flags, privilege, authentication type, service and three length
        // bytes. For example, user "bob" (3), port "tty1" (4) and an empty address give 7+3+4+0 =
        // 14 bytes plus both attribute blocks.
        byte body[] = new byte[7 + userLength + portLength + remoteAddressLength + attributesCountBytes.length
                + attributeBytes.length];
        int packetSize = body.length;
        int position = 0;

        // Assemble out the body of the request
        body[position++] = ((byte) session.getBodyFlags());
        body[position++] = ((byte) session.getPrivLevel());
        body[position++] = ((byte) session.getAuthenticationType());
        body[position++] = ((byte) session.getService());
        body[position++] = ((byte) userLength);
        body[position++] = ((byte) portLength);
        body[position++] = ((byte) remoteAddressLength);

        // The count block sits right after the seven fixed bytes and before the user, while the
        // attribute values go last; toBodyString relies on this order when it skips the count
        // block to reach the user.
        System.arraycopy(attributesCountBytes, 0, body, position, attributesCountBytes.length);
        position += attributesCountBytes.length;
        System.arraycopy(session.getName(), 0, body, position, userLength);
        position += userLength;
        System.arraycopy(session.getPort(), 0, body, position, portLength);
        position += portLength;
        System.arraycopy(session.getRemoteAddress(), 0, body, position, remoteAddressLength);
        position += remoteAddressLength;
        // This copy ends exactly at body.length, because the array was sized from these same
        // lengths.
        System.arraycopy(attributeBytes, 0, body, position, attributeBytes.length);

        // Obfuscate the body of the request, if not in cleartext mode
        byte[] encodedBody = body;
        // The body is encoded only when the unencrypted flag bit is clear; otherwise the plain
        // body is sent.
        if ((session.getHeaderFlags() & TAC.TAC_PLUS_UNENCRYPTED_FLAG) == 0)
            encodedBody = code(body, session.getSessionId(), secret, session.getSequenceNumber(), version);

        // Build the header
        byte header[] = this.buildHeader(TAC.TAC_PLUS_AUTHOR, packetSize);

        // Store the packet
        byte[] packet = new byte[header.length + packetSize];
        System.arraycopy(header, 0, packet, 0, header.length);
        System.arraycopy(encodedBody, 0, packet, header.length, encodedBody.length);
        // The plain body is handed to the two-argument form, while the single-argument call below
        // receives the assembled, possibly encoded packet.
        super.setPacketContents(header, body);
        setPacketContents(packet);
        // mark this packet as a request
        super.setRequestType(IS_REQUEST);
    }


    /**
     * Extracts the reply fields from the body bytes.
     */
    protected void extract() throws TACACSException {
        /* Parse each piece of the body and store it */
        ByteIterator bytes = new ByteIterator(bodyBytes, false);
        // The reply layout is status, attribute count, a two-byte message length, a two-byte data
        // length, one length byte per attribute, then the message, the data and the attribute
        // texts.
        status = bytes.readUnsignedByte();

        int numberOfAttributes = bytes.readUnsignedByte();
        int lengthOfServerMessage = bytes.readUnsignedShort();
        int lengthOfData = bytes.readUnsignedShort();

        // All lengths must be read first, because the attribute texts come only after the message
        // and the data. For example, status 1, count 1, message length 2, data length 0 and
        // attribute length 5 means "OK" is read next, then a 5-byte attribute.
        int lengths[] = new int[numberOfAttributes];
        for (int index = 0; index < numberOfAttributes; index++)
            lengths[index] = bytes.readUnsignedByte();

        byte asciiBytes[] = new byte[lengthOfServerMessage];
        bytes.read(asciiBytes);
        serverMessage = Util.toASCII(asciiBytes);
        // The data is kept as raw bytes and not decoded, because it may be binary; toBodyString
        // chooses between text and hex when it displays it.
        dataBytes = new byte[lengthOfData];
        bytes.read(dataBytes);

        // Create the attributes for the response
        responseAttributes = new AttributeList();
        // Texts are read in the same order as their lengths, so each string takes the length at
        // its own index.
        for (int attributeNumber = 0; attributeNumber < numberOfAttributes; attributeNumber++) {
            byte attribute[] = new byte[lengths[attributeNumber]];
            bytes.read(attribute);
            String string = Util.toASCII(attribute);
            responseAttributes.add(string);
        }
        setRequestType(IS_REPLY);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // Getters
    ////////////////////////////////////////////////////////////////////////////////

    public String getServerMessage() {
        // On a request this is null, because only extract sets it.
        return serverMessage;
    }


    public byte[] getData() {
        // Returns the field itself rather than a copy, so changes made by the caller show in this
        // packet.
        return dataBytes;
    }


    public int getStatus() {
        return status;
    }


    public AttributeList getResponseAttributes() {
        return responseAttributes;
    }


    /* (non-Javadoc)
     * @see com.calvilin.tacacs.Packet#toBodyString()
     */
    protected String toBodyString() {
        StringBuffer buffer = new StringBuffer();

        // The request branch parses bodyBytes again in the layout written by buildRequest, rather
        // than reading the session fields.
        if (this.getRequestType() == IS_REQUEST) {
            // Create the authorization request structure
            ByteIterator bytes = new ByteIterator(bodyBytes, false);
            // Extract out data
            int authenticationMethod = bytes.readUnsignedByte();
            buffer.append("Authen Method ").append(authenticationMethod).append(' ');
            switch (authenticationMethod) {
            case TAC.TAC_PLUS_AUTHEN_METH_NOT_SET:
                buffer.append("NOT SET");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_NONE:
                buffer.append("NONE");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB5:
                buffer.append("KERBEROS 5");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_LINE:
                buffer.append("LINE");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_ENABLE:
                buffer.append("ENABLE");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_LOCAL:
                buffer.append("LOCAL");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS:
                buffer.append("TAC PLUS");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_GUEST:
                buffer.append("GUEST");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_RADIUS:
                buffer.append("RADIUS");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB4:
                buffer.append("KERBEROS  4");
                break;
            case TAC.TAC_PLUS_AUTHEN_METH_RCMD:
                buffer.append("RCMD");
                break;
            default:
                buffer.append("UNKNOWN");
            }

            // The label "Author Type" is printed, but the value is matched against the
            // authentication type constants.
            int privilegeLevel = bytes.readUnsignedByte();
            buffer.append(", Priv Level ").append(privilegeLevel);
            int authenticationType = bytes.readUnsignedByte();
            buffer.append(", Author Type ").append(authenticationType).append(' ');
            switch (authenticationType) {
            case TAC.TAC_PLUS_AUTHEN_TYPE_ASCII:
                buffer.append("ASCII");
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
                buffer.append("PAP");
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
                buffer.append("CHAP");
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
                buffer.append("ARAP");
                break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
                buffer.append("MSCHAP");
                break;
            default:
                buffer.append("UNKNOWN");
            }

            // Unlike the two fields before it, the service is printed by name only, without its
            // number.
            int service = bytes.readUnsignedByte();
            buffer.append(", Service ");
            switch (service) {
            case TAC.TAC_PLUS_AUTHEN_SVC_NONE:
                buffer.append("NONE");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_LOGIN:
                buffer.append("LOGIN");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ENABLE:
                buffer.append("ENABLE");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PPP:
                buffer.append("PPP");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ARAP:
                buffer.append("ARAP");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PT:
                buffer.append("PT");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_RCMD:
                buffer.append("RCMD");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_X25:
                buffer.append("X25");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_NASI:
                buffer.append("NASI");
                break;
            case TAC.TAC_PLUS_AUTHEN_SVC_FWPROXY:
                buffer.append("FWPROXY");
                break;
            default:
                buffer.append("UNKNOWN");
            }

            buffer.append('\n');

            int userLength = bytes.readUnsignedByte();
            int portLength = bytes.readUnsignedByte();
            int remoteAddressLength = bytes.readUnsignedByte();

            // Handle arguments and data values
            int startOfList = bytes.current();
            int numberOfArguments = bytes.readUnsignedByte();
            // Skips one length byte per argument, so the next read lands on the user field.
            bytes.move(numberOfArguments);
            byte[] user = new byte[userLength];
            bytes.read(user);
            buffer.append("User ");
            buffer.append(user.length == 0 ? "[none]" : Util.toASCII(user));
            byte[] port = new byte[portLength];
            bytes.read(port);
            buffer.append(", Port ");
            buffer.append(port.length == 0 ? "[none]" : Util.toASCII(port));
            byte[] address = new byte[remoteAddressLength];
            bytes.read(address);
            buffer.append(", Remote Address ");
            buffer.append(address.length == 0 ? "[none]" : Util.toASCII(address));
            buffer.append("\n");
            buffer.append("Attributes\n");

            // Extract and indent the args
            try {
                AttributeList attributes = new AttributeList();
                attributes.extractAVPairs(bodyBytes, startOfList, bytes.current());
                buffer.append(reformatAttributeString(attributes, "    "));
            } catch (TACACSException e) {
                buffer.append("Argument list is corrupt:.").append(e.getMessage());
            }
            buffer.append("\n");
        } else if (this.getRequestType() == IS_REPLY) {
            // The reply branch uses the fields set by extract, so for a reply serverMessage, the
            // data and the attributes are all non-null here.
            int status = getStatus();
            buffer.append("Status ").append(status).append(" ").append(getStatusName(status));
            buffer.append("\n");

            String serverMessage = getServerMessage();
            buffer.append("Server Message ");
            if (serverMessage.length() > 0) {
                // The message is converted back to bytes only to test whether it is printable; if
                // it is not, it is shown as hex.
                byte[] bytes = Util.toASCII(serverMessage);
                if (Util.isPrintableASCII(bytes, 0, bytes.length))
                    buffer.append("'").append(serverMessage).append("'");
                else
                    buffer.append("0x").append(Util.toHexString(bytes));
            } else {
                buffer.append("[none]");
            }
            buffer.append("\n");

            byte[] data = getData();
            buffer.append("Data ");

            // An empty data field prints "[none]", printable data is bracketed, and anything else
            // is shown as hex.
            if (data.length == 0)
                buffer.append("[none]");
            // display response data only if it is all ASCII - otherwise show hex
            else if (Util.isPrintableASCII(data, 0, data.length)) {
                buffer.append("[");
                buffer.append(Util.toASCII(data));
                buffer.append("]");
            } else {
                buffer.append("0x").append(Util.toHexString(data));
            }

            buffer.append("\n");

            buffer.append("Attributes\n");
            buffer.append(reformatAttributeString(getResponseAttributes(), "    "));
            buffer.append("\n");
        } else {
            // A packet marked as neither request nor reply gets only its numeric type.
            buffer.append("Unknown body type: ").append(this.getRequestType());
        }
        return buffer.toString();
    }

}
