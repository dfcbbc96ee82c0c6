package com.gizwits.m2m.client;

import com.gizwits.m2m.client.config.CredentialStore;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.config.M2mClientConfig;
import com.gizwits.m2m.client.protocol.AbstractCommandPayload;
import com.gizwits.m2m.client.utils.EncryptUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;

/**
 * a client for m2m
 */
public interface M2mClient {

    /**
     * get next mqtt msg id
     *
     * @return mqtt msg id
     */
    int getNextMqttMsgId();

    MessageHandler getMessageHandler();

    CredentialStore credentialStore();

    /**
     * connect to m2m
     *
     * @return promise for Connections success or failure
     */
    Promise<ConnectResult> connect();

    /**
     * publish bytes data
     *
     * @param topic
     * @param byteBuf
     * @return promise for publish success or failure
     */
    Future<Void> publish(String topic, ByteBuf byteBuf, MqttQoS qoS, boolean retained);

    /**
     * publish bytes data via defaultPublishTopic and QoS 0
     *
     * @param byteBuf
     * @return promise for publish success or failure
     */
    default Future<Void> publish(ByteBuf byteBuf) {
        // Uses the default topic and then the QoS 0, non-retained path below.
        return publish(getDefaultPublishTopic(), byteBuf);
    }

    /**
     * publish bytes data via default QoS 0
     *
     * @param topic
     * @param byteBuf
     * @return promise for publish success or failure
     */
    default Future<Void> publish(String topic, ByteBuf byteBuf) {
        // Every shorthand publish ends here, with QoS 0 (at most once) and retained false, so the
        // broker neither acknowledges the message nor keeps it as retained.
        return publish(topic, byteBuf, MqttQoS.AT_MOST_ONCE, false);
    }

    /**
     * publish byte[] data
     *
     * @param bytes
     * @return promise for publish success or failure
     */
    default Future<Void> publish(byte[] bytes) {
        return publish(getDefaultPublishTopic(), bytes);
    }

    /**
     * publish byte[] data
     *
     * @param topic
     * @param bytes
     * @return promise for publish success or failure
     */
    default Future<Void> publish(String topic, byte[] bytes) {
        // wrappedBuffer shares the array instead of copying it, so changing bytes before the write
        // completes changes what is sent.
        return publish(topic, Unpooled.wrappedBuffer(bytes));
    }

    /**
     * publish hex
     *
     * @param hexStr
     * @return promise for publish success or failure
     */
    default Future<Void> publish(String hexStr) {
        // A lone String is read as a hex payload, not as a topic, and the message goes to the
        // default topic.
        return publish(getDefaultPublishTopic(), hexStr);
    }

    /**
     * publish hex
     *
     * @param topic
     * @param hexStr
     * @return promise for publish success or failure
     */
    default Future<Void> publish(String topic, String hexStr) {
        return publish(topic, EncryptUtil.hex2byte(hexStr));
    }

    /**
     * publish
     *
     * @param pl
     * @return promise for publish success or failure
     */
    default Future<Void> publish(AbstractCommandPayload pl) {
        return publish(getDefaultPublishTopic(), pl);
    }

    /**
     * publish
     *
     * @param topic
     * @param pl
     * @return promise for publish success or failure
     */
    default Future<Void> publish(String topic, AbstractCommandPayload pl) {
        // The payload object is serialized here through its own toByteBuf, once per publish call.
        return publish(topic, pl.toByteBuf());
    }

    /**
     * default publish topic referred to dev2app/{did}
     *
     * @return topic
     */
    default String getDefaultPublishTopic() {
        // Built from the gateway's did on each call, e.g. did "abc123" gives "dev2app/abc123".
        return String.format("dev2app/%s", getGatewayDeviceProperty().getDid());
    }

    /**
     * get gateway device property
     *
     * @return gateway device property
     */
    GatewayDeviceProperty getGatewayDeviceProperty();

    /**
     * get gizwits m2m client config
     *
     * @return gizwits m2m client config
     */
    M2mClientConfig getClientConfig();

    /**
     * get gizwits credential store
     *
     * @return gizwits credential store
     */
    CredentialStore getCredentialStore();
}
