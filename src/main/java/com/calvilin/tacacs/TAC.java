/*
 * Gathers the integer codes this client writes into and reads from TACACS+ packets: packet types,
 * header flags, version numbers, and authentication, authorization and accounting codes, methods,
 * services and privilege levels. Nothing here is computed; other classes compare these values
 * directly or OR them together.
 */
package com.calvilin.tacacs;

/**
* Constants used in TACACS+.
* 
*/
public class TAC
{
 
    // ---------------------------------------------------------
    // Typed values
    // ---------------------------------------------------------

    //Authentication messages
    public static final int TAC_PLUS_AUTHEN_LOGIN = 1;
    public static final int TAC_PLUS_AUTHEN_CHPASS = 2;
    public static final int TAC_PLUS_AUTHEN_SENDPASS = 3;
    public static final int TAC_PLUS_AUTHEN_SENDAUTH = 4;

    // Authentication statuses
    public static final int TAC_PLUS_AUTHEN_STATUS_PASS = 1;
    public static final int TAC_PLUS_AUTHEN_STATUS_FAIL = 2;
    public static final int TAC_PLUS_AUTHEN_STATUS_GETDATA = 3;
    public static final int TAC_PLUS_AUTHEN_STATUS_GETUSER = 4;
    public static final int TAC_PLUS_AUTHEN_STATUS_GETPASS = 5;
    public static final int TAC_PLUS_AUTHEN_STATUS_RESTART = 6;
    public static final int TAC_PLUS_AUTHEN_STATUS_ERROR = 7;
    /**
     * Shares the value 0x21 with TAC_PLUS_AUTHOR_STATUS_FOLLOW, so a status code alone does not
     * show which packet type it came from.
     */
    public static final int TAC_PLUS_AUTHEN_STATUS_FOLLOW = 0x21;

    // continue flags
    public static final int TAC_PLUS_CONTINUE_FLAG_ABORT = 0x01;
    /**
     * OK is zero, meaning only that the abort bit is clear; ANDing a flags value with it always
     * yields zero, so it cannot be tested as a bit.
     */
    public static final int TAC_PLUS_CONTINUE_FLAG_OK = 0x0;

    // reply flag(s)
    public static final int TAC_PLUS_REPLY_FLAG_NOECHO = 0x01;

    // Authentication types
    public static final int TAC_PLUS_AUTHEN_TYPE_ASCII = 1;
    public static final int TAC_PLUS_AUTHEN_TYPE_PAP = 2;
    public static final int TAC_PLUS_AUTHEN_TYPE_CHAP = 3;
    public static final int TAC_PLUS_AUTHEN_TYPE_ARAP = 4; 
    public static final int TAC_PLUS_AUTHEN_TYPE_MSCHAP = 5;

    // Authentication Service
    public static final int TAC_PLUS_AUTHEN_SVC_NONE = 0;
    public static final int TAC_PLUS_AUTHEN_SVC_LOGIN = 1;
    public static final int TAC_PLUS_AUTHEN_SVC_ENABLE = 2;
    public static final int TAC_PLUS_AUTHEN_SVC_PPP = 3;
    public static final int TAC_PLUS_AUTHEN_SVC_ARAP = 4;
    public static final int TAC_PLUS_AUTHEN_SVC_PT = 5;
    public static final int TAC_PLUS_AUTHEN_SVC_RCMD = 6;
    public static final int TAC_PLUS_AUTHEN_SVC_X25 = 7;
    public static final int TAC_PLUS_AUTHEN_SVC_NASI = 8;
    public static final int TAC_PLUS_AUTHEN_SVC_FWPROXY = 9;

    // Authorization statuses
    public static final int TAC_PLUS_AUTHOR_STATUS_PASS_ADD = 1;
    public static final int TAC_PLUS_AUTHOR_STATUS_PASS_REPL = 2;
    public static final int TAC_PLUS_AUTHOR_STATUS_FAIL = 0x10;
    public static final int TAC_PLUS_AUTHOR_STATUS_ERROR = 0x11;
    public static final int TAC_PLUS_AUTHOR_STATUS_FOLLOW = 0x21;

    // Accounting flags
    public static final int TAC_PLUS_ACCT_FLAG_MORE = 0x01;
    /**
     * Each accounting flag is a single bit (1, 2, 4, 8), so the flags can be ORed together; START
     * | MORE gives 0x03.
     */
    public static final int TAC_PLUS_ACCT_FLAG_START = 0x02;
    public static final int TAC_PLUS_ACCT_FLAG_STOP = 0x04;
    public static final int TAC_PLUS_ACCT_FLAG_WATCHDOG = 0x08;

    // Authentication method flags
    public static final int TAC_PLUS_AUTHEN_METH_NOT_SET = 0x00;
    /**
     * Method codes are plain values, not bits: KRB4 (0x11) equals RADIUS (0x10) ORed with NONE
     * (0x01), so they cannot be combined.
     */
    public static final int TAC_PLUS_AUTHEN_METH_NONE = 0x01;
    public static final int TAC_PLUS_AUTHEN_METH_KRB5 = 0x02;
    public static final int TAC_PLUS_AUTHEN_METH_LINE = 0x03;
    public static final int TAC_PLUS_AUTHEN_METH_ENABLE = 0x04;
    public static final int TAC_PLUS_AUTHEN_METH_LOCAL = 0x05;
    public static final int TAC_PLUS_AUTHEN_METH_TACACSPLUS = 0x06;
    public static final int TAC_PLUS_AUTHEN_METH_GUEST = 0x08;
    public static final int TAC_PLUS_AUTHEN_METH_RADIUS = 0x10;
    public static final int TAC_PLUS_AUTHEN_METH_KRB4 = 0x11;
    public static final int TAC_PLUS_AUTHEN_METH_RCMD = 0x20;

    // header flags
    protected static final int TAC_PLUS_ENCRYPTED_FLAG = 0x00;
    /**
     * TACACSClient.enableEncryption clears or sets this bit, and enableMultipleSessions does the
     * same with the 0x04 bit; an encoded body is signalled only by this bit being clear, so the
     * encrypted value is zero.
     */
    protected static final int TAC_PLUS_UNENCRYPTED_FLAG = 0x01;
    protected static final int TAC_PLUS_SINGLE_CONNECT_FLAG = 0x04;

    // ---------------------------------------------------------
    // All other values
    // ---------------------------------------------------------

    // Major Version for all packet types
    protected static final int MAJOR_VERSION = 12;

    // Minor version for authentication packets
    protected static final int MINOR_VER_DEFAULT = 0;
    /**
     * Packet.setMinorVersion ORs the minor version into 0xC0, whose upper nibble is 12, so minor 1
     * gives header byte 0xC1, which PacketHeader prints as 12.1.
     */
    protected static final int MINOR_VER_ONE = 1;

    // Max, min, default
    public static final int TAC_PLUS_PRIV_LVL_MAX = 15;
    /**
     * ROOT shares the value 15 with MAX, and USER is 1, inside the 0 to 15 range bounded by MIN
     * and MAX.
     */
    public static final int TAC_PLUS_PRIV_LVL_ROOT = 15;
    public static final int TAC_PLUS_PRIV_LVL_USER = 1;
    public static final int TAC_PLUS_PRIV_LVL_MIN = 0;

    // TACACS Packet Type
    public static final int TAC_PLUS_AUTHEN = 0x01; // Authentication
    /**
     * Packet.buildHeader writes these into header byte 1; Packet.getName, Packet.displayPacket and
     * PacketHeader.toString switch on them and report any other value as unknown.
     */
    public static final int TAC_PLUS_AUTHOR = 0x02; // Authorization
    public static final int TAC_PLUS_ACCT = 0x03; // Accounting

}   // End Class TAC
