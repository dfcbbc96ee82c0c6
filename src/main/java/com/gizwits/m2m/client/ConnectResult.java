/*
 * Immutable outcome of an MQTT connect attempt: a success flag paired with a Netty MQTT connect
 * return code, both fixed when the object is built.
 */
package com.gizwits.m2m.client;

import io.netty.handler.codec.mqtt.MqttConnectReturnCode;

public class ConnectResult {
    private final boolean success;

    private final MqttConnectReturnCode returnCode;

    public ConnectResult(boolean success, MqttConnectReturnCode returnCode) {
        this.success = success;
        this.returnCode = returnCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public MqttConnectReturnCode getReturnCode() {
        return returnCode;
    }
}
