package com.velralio.pfu.mobile.device;

/**
 * 触发事件数据
 */

class TriggerData {

    /**
     * Starts as four bytes. Every field is public and can be reassigned without checks.
     */
    public byte[] header = new byte[4];
    public int type;
    public int length;
    public String name;
    public String path;
    public String mimeType;
}
