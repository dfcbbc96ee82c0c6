package com.gizwits.m2m.client.protocol;

/**
 * 协议编号 (action), 一个字节
 */
public enum Actions {

    /**
     * 无具体协议
     */
    NONE("00"),
    /**
     * 设备变长属性上报
     */
    REPORT_ATTRS_VARIABLE_LENGTH("14"),
    /**
     * 子设备属性上报
     */
    REPORT_CHILD_DEV_ATTRS("55"),
    /**
     * 子设备上下线上报
     */
    REPORT_CHILD_DEV_ONLINE_STATUS("56"),
    ;

    private final String code;

    Actions(String code) {
        this.code = code;
    }

    /**
     * @return 两位 hex
     */
    public String getCode() {
        return this.code;
    }
}
