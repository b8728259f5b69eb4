package com.velralio.pfu.mobile.device;

/**
 * 触发事件数据
 */

class TriggerData {

    /**
     * The key a trigger packet must carry at offset 4 to be accepted.
     */
    static final HostInfo keyInfo = new HostInfo();

    static {
        keyInfo.setKeyCode(DeviceFinder.KEY_CODE_WIFI_SCANNER);
    }

    /**
     * Starts as four bytes. Every field is public and can be reassigned without checks.
     */
    public byte[] prefix = new byte[4];
    public int command;
    public int length;
    public byte status;
    public String ip;
    public String mac;
    public String localId;
}
