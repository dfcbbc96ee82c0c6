package com.gizwits.m2m.client;

import com.gizwits.m2m.client.utils.EncryptUtil;
import com.gizwits.m2m.client.utils.GLog;

import io.netty.buffer.ByteBuf;

/**
 * topic message handler
 */
@FunctionalInterface
public interface MessageHandler {
    /**
     * handle message from topic
     *
     * @param topic topic
     * @param payload message payload
     */
    void handle(String topic, ByteBuf payload);

    /**
     * log message from topic
     *
     * @return log message factory
     */
    static MessageHandler identity() {
        // Default used when no handler is given: logs each message's topic and payload as hex, and
        // does nothing else.
        return (topic, payload) -> GLog.i(String.format("Receive msg. %s => %s", topic, EncryptUtil.byteBuf2hex(payload)));
    }
}
