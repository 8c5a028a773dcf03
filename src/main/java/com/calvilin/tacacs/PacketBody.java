/*
 * Holds a PacketHeader together with a body byte array; the constructor stores both references as
 * given, and the two getters return them.
 */
package com.calvilin.tacacs;

public class PacketBody {

    // Local data member for this class
    private byte[] packetBodyBytes;
    private PacketHeader packetHeader;

    protected PacketBody(PacketHeader header, byte[] body) {
        this.packetBodyBytes = body;
	this.packetHeader = header;
    }

    protected PacketHeader getPacketHeader() {
        return this.packetHeader;
    }

    protected byte[] getBody() {
	return this.packetBodyBytes;
    }
}
