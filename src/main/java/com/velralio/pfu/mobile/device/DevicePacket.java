/*
 * Holds a four-byte address buffer, a length and an offset.
 */
package com.velralio.pfu.mobile.device;

class DevicePacket
{
    public byte[] address;
    public int length;
    public int offset;
    
    public DevicePacket() {
        this.address = new byte[4];
    }
}
