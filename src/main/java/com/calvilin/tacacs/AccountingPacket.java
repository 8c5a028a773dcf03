package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Util;

/**
 * An AccountingPacket represents an accounting request or reply exchanged between a TACACS+ Server and Client.
 */

/*
 ************************************************************
 * The accounting REPLY packet body is as follows:
 * 0                   1                   2                   3
 * +----------------+----------------+----------------+----------------+
 * |         server msg len          |            data len             |
 * +----------------+----------------+----------------+----------------+
 * |     status     |  server msg ...
 * +----------------+----------------+
 * |  data ...
 * +----------------+
 *
 *************************************************************
 *   The accounting REQUEST packet body is as follows:
 *
 * 0                   1                   2                   3
 * +----------------+----------------+----------------+----------------+
 * | flags          |authen_method   | priv_lvl       |authen_type     |
 * +----------------+----------------+----------------+----------------+
 * |authen_service  |    user len    |    port len    |remote addr len |
 * +----------------+----------------+----------------+----------------+
 * |arg_cnt         | arg 1 length   |      ...       | arg N length   |
 * +----------------+----------------+----------------+----------------+
 * |    user ...
 * +----------------+----------------+---------...
 * |   port ...
 * +----------------+----------------+---------...
 * |   rem_addr ...
 * +----------------+----------------+---------...
 * |   arg 1...          |  arg 2...     |...
 * +----------------+----------------+---------...
 *
 */


public class AccountingPacket extends Packet {

   /// Builds an accounting request for the given session.

   protected AccountingPacket(TACACSSession session, byte[] secret) throws TACACSException {
      // Builds and stores a complete outgoing request. Nothing is sent here.
      super(session, secret);
      this.session.getNextSequenceNumber();
      buildRequest();
   }


   ///  Builds an accounting reply from the raw header and body received.
   protected AccountingPacket(byte [] header, byte[] body) throws TACACSException {
      // extract parses these bytes directly in the reply layout, so the body passed in must
      // already be in clear form.
      headerBytes = header;
      bodyBytes = body;
      setRequestType(IS_REPLY);
      extract();
   }

   ///  This method builds an accounting request packet
   protected void buildRequest() throws TACACSException {
      AttributeList al = this.session.getRequestAttributes();
      // With no request attributes, the count block is a single zero byte and the data block is
      // empty.
      if (al == null) {
         al = new AttributeList();
      }

      byte[] argCountBlock = al.buildDataCountBlock();
      byte[] argDataBlock = al.buildDataBlock();
      byte[] bodyBlock;
      byte[] packetBlock;

      int pos=0;

      int userLength = this.session.getName().length;
      int portLength = this.session.getPort().length;
      int remAddrLength = this.session.getRemoteAddress().length;
      // The 8 covers flags, method, privilege, type, service and the three length bytes. The count
      // block holds arg_cnt plus one length byte per argument. For example, user "bob", port
      // "tty1", no remote address and the single argument "service=shell" give 8+3+4+0+2+13 = 30.
      int bodyLength = 8 + userLength + portLength + remAddrLength + argCountBlock.length
                       + argDataBlock.length;

      setMinorVersion(TAC.MINOR_VER_DEFAULT);
      bodyBlock = new byte[bodyLength];

      bodyBlock[pos++]=(byte)session.getBodyFlags();
      bodyBlock[pos++]=(byte)session.getAuthenticationMethod();
      bodyBlock[pos++]=(byte)session.getPrivLevel();
      bodyBlock[pos++]=(byte)session.getAuthenticationType();
      bodyBlock[pos++]=(byte)session.getService();
      // Only the low 8 bits of each length are written, so the user, port and remote address must
      // each be at most 255 bytes for the body to parse back.
      bodyBlock[pos++]=(byte)userLength;
      bodyBlock[pos++]=(byte)portLength;
      bodyBlock[pos++]=(byte)remAddrLength;

      System.arraycopy(argCountBlock, 0, bodyBlock, pos, argCountBlock.length);
      pos += argCountBlock.length;
      System.arraycopy(this.session.getName(), 0, bodyBlock, pos, userLength);
      pos += userLength;
      System.arraycopy(this.session.getPort(), 0, bodyBlock, pos, portLength);
      pos += portLength;
      System.arraycopy(this.session.getRemoteAddress(), 0, bodyBlock, pos, remAddrLength);
      pos += remAddrLength;
      System.arraycopy(argDataBlock, 0, bodyBlock, pos, argDataBlock.length);

      byte[] unobsBody = bodyBlock;

      // obfuscate the body unless the unencrypted header flag is set
      if ((this.session.getHeaderFlags()&1)==0) {
         bodyBlock = code(unobsBody, this.session.getSessionId(), this.secret, this.session.getSequenceNumber(), version);
      }
      // The header carries the clear body length, so code must return a body of that same length.
      byte[] header = buildHeader(TAC.TAC_PLUS_ACCT, bodyLength);
      packetBlock = new byte[bodyLength + header.length];
      System.arraycopy(header, 0, packetBlock, 0, header.length);
      System.arraycopy(bodyBlock, 0, packetBlock, header.length, bodyBlock.length);
      // The header and clear body are stored first, and then the full packet to be sent.
      super.setPacketContents(header, unobsBody); // header and unobfuscated body
      super.setPacketContents(packetBlock);   // the packet to be sent
      super.setRequestType(IS_REQUEST);
   }


   ///  This method extracts the component parts of the accounting reply packet.
   protected void extract() {

      // Reply layout: server message length (2 bytes), data length (2), status (1), the message,
      // then the data. For example, a 2-byte message with no data makes a 7-byte body.
      ByteIterator bi = new ByteIterator(bodyBytes, false);
      int serverMsgLength=bi.readUnsignedShort();
      int dataLength=bi.readUnsignedShort();
      status=bi.readUnsignedByte();
      byte[] temp = new byte[serverMsgLength];
      bi.read(temp);
      serverMessage = Util.toASCII(temp);

      // Now read in the data field

      data = new byte[dataLength];
      bi.read(data);
      // Marks this packet as a reply so toBodyString decodes the reply layout.
      this.setRequestType(IS_REPLY);
   }



   /**
    * This method returns the Server allocated message.
    */
   public String getServerMessage(){
      return serverMessage;
   }

   /**
    * This method returns the Data  field.
    */
   public byte[] getData(){
      return data;
   }




   /**
    * This method returns the status field.
    */
   public int getStatus(){
      return status;
   }



   protected String toBodyString() {
      StringBuffer sb = new StringBuffer();
      byte temp[] = null;
      int requestType = this.getRequestType();

      // Type 1 is decoded with the request layout and type 2 with the reply layout.
      if (requestType == IS_REQUEST) {
         ByteIterator bi = new ByteIterator(bodyBytes, false);
         int flags = bi.readUnsignedByte();
         sb.append("Flags ").append(flags);
         sb.append(' ');
         // Only single flag values are named, so any combination of flag bits prints UNKNOWN.
         switch(flags) { // flags
            case TAC.TAC_PLUS_ACCT_FLAG_WATCHDOG:
               sb.append("WATCHDOG"); break;
            case TAC.TAC_PLUS_ACCT_FLAG_STOP:
               sb.append("STOP"); break;
            case TAC.TAC_PLUS_ACCT_FLAG_START:
               sb.append("START"); break;
            default:
               sb.append("UNKNOWN");
         }
         // authen_method	1		the method used by the client to authenticate the user
         int authenMethod = bi.readUnsignedByte();
         sb.append(", Authen Method ").append(authenMethod);

         sb.append(' ');
         switch(authenMethod) {
            case TAC.TAC_PLUS_AUTHEN_METH_NOT_SET:
               sb.append("NOT SET"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_NONE:
               sb.append("NONE"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB4:
               sb.append("KERBEROS  4"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_KRB5:
               sb.append("KERBEROS 5"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_LINE:
               sb.append("LINE"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_ENABLE:
               sb.append("ENABLE"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_LOCAL:
               sb.append("LOCAL"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_TACACSPLUS:
               sb.append("TAC PLUS"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_GUEST:
               sb.append("GUEST"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_RADIUS:
               sb.append("RADIUS"); break;
            case TAC.TAC_PLUS_AUTHEN_METH_RCMD:
               sb.append("RCMD"); break;
            default:
                  sb.append("UNKNOWN");
         }
         // priv_lvl    	1		the privilege level of the originating user
         int privLevel = bi.readUnsignedByte();
         sb.append(", Priv Level ").append(privLevel);

         // authen_type   	1 		The type of authentication to be performed.
         int authenType = bi.readUnsignedByte();
         sb.append(", Authen Type ").append(authenType);

         sb.append(' ');
         switch(authenType) {
            case TAC.TAC_PLUS_AUTHEN_TYPE_ASCII:
               sb.append("ASCII"); break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_PAP:
               sb.append("PAP"); break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_CHAP:
               sb.append("CHAP"); break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_ARAP:
               sb.append("ARAP"); break;
            case TAC.TAC_PLUS_AUTHEN_TYPE_MSCHAP:
               sb.append("MSCHAP"); break;
            default:
               sb.append("UNKNOWN");
         }

         // authen_service   	1		Type of service used for authentication
         int service = bi.readUnsignedByte();
         sb.append(", Service ");
         switch(service) {
            case TAC.TAC_PLUS_AUTHEN_SVC_NONE:
               sb.append("NONE"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_LOGIN:
               sb.append("LOGIN"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ENABLE:
               sb.append("ENABLE"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PPP:
               sb.append("PPP"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_ARAP:
               sb.append("ARAP"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_PT:
               sb.append("PT"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_RCMD:
               sb.append("RCMD"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_X25:
               sb.append("X25"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_NASI:
               sb.append("NASI"); break;
            case TAC.TAC_PLUS_AUTHEN_SVC_FWPROXY:
               sb.append("FWPROXY"); break;
            default:
               sb.append("UNKNOWN");
         }
         sb.append('\n');
         // user_len    	1		the length of the user field.
         int userLength = bi.readUnsignedByte();

         // port_len    	1		the length of the port field.
         int portLength = bi.readUnsignedByte();

         // remote_addr_len 	1		the length of the remote address field.
         int remoteAddressLength = bi.readUnsignedByte();

         // arg_cnt    		1		The number of arguments, followed by their lengths
         int argumentStart = bi.current();
         int argCount = bi.readUnsignedByte();
         bi.move(argCount);

         // user		user_len	the user being authenticated.
         temp = new byte[userLength];
         bi.read(temp);
         sb.append("User ");
         sb.append(temp.length == 0 ? "[none]" : Util.toASCII(temp));
         // port
         temp = new byte[portLength];
         bi.read(temp);
         sb.append(", Port ");
         sb.append(temp.length == 0 ? "[none]" : Util.toASCII(temp));

         //the remote address if specified
         temp = new byte[remoteAddressLength];
         bi.read(temp);
         sb.append(", Remote Address ");
         sb.append(temp.length == 0 ? "[none]" :  Util.toASCII(temp));
         sb.append('\n');

         //the accounting arguments.
         sb.append("Attributes\n");

         try {
            AttributeList al = new AttributeList();
            // After user, port and remote address have been read, the current position is the
            // start of the argument data.
            al.extractAVPairs(bodyBytes, argumentStart, bi.current());

            sb.append(reformatAttributeString(al, "    "));
         } catch (TACACSException tpe) {
            sb.append("Argument list is corrupt:.").append(tpe.getMessage());
         }
         sb.append('\n');
      }
      else if(requestType == IS_REPLY) {
         String msg = this.getServerMessage();
         sb.append("Server Message ");
         // A printable message is shown in quotes. Anything else is shown as hex.
         if (msg.length() > 0) {
            byte[] ascii = Util.toASCII(msg);
            if (Util.isPrintableASCII(ascii, 0, ascii.length)) {
               sb.append("'").append(msg).append("'");
            } else {
               sb.append("0x").append(Util.toHexString(ascii));
            }
         } else {
            sb.append("[none]");
         }
         sb.append('\n');

         byte[] data = this.getData();
         sb.append("Data ");
         if (data.length == 0) {
            sb.append("[none]");
         } else {
            if (Util.isPrintableASCII(data, 0, data.length)) {
               sb.append("[").append(Util.toASCII(data)).append("]");
            } else {
               sb.append("0x").append(Util.toHexString(data));
            }
         }
         sb.append('\n');
      } else {
         return "Unknown body type: " + requestType;
      }
      return sb.toString();
   }



   private String serverMessage;
   private byte[] data; ///  accounting server data
   private int status;  ///  accounting server status value

}
