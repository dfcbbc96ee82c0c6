package com.gizwits.m2m.client.protocol;

/**
 * 命令包接口
 */
public interface CommandPayload {

    /**
     * 数据包长度
     *
     * @return 数据包长度
     */
    String lengthStr();

    /**
     * 标识
     * @return 标识
     */
    String flagHexStr();

    /**
     * 命令
     *
     * @return 命令
     */
    String cmdHexStr();

    /**
     * 报文序号
     *
     * @return 报文序号
     */
    String snHexStr();

    /**
     * 协议编号
     *
     * @return 协议编号
     */
    String actionHexStr();

    /**
     * 消息体
     *
     * @return 消息体
     */
    String bodyHexStr();
}
