/*
 * Holds connection and enable flags, three raw bytes and a count.
 */
package com.velralio.pfu.mobile.device;

class DeviceStatusFlags
{
    boolean connected;
    boolean enabled;
    byte flagsByte;
    byte subtypeByte;
    byte typeByte;
    int count;
}
