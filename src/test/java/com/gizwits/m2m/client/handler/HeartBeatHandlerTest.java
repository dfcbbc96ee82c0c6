/*
 * Checks both idle reactions of HeartBeatHandler on an EmbeddedChannel, with no network involved.
 */
package com.gizwits.m2m.client.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.gizwits.m2m.client.NettyM2mClient;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.utils.EncryptUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.timeout.IdleStateEvent;

import org.junit.jupiter.api.Test;

class HeartBeatHandlerTest {

    /**
     * Only a did is set; the handler uses the client for log text alone.
     */
    private final NettyM2mClient client = NettyM2mClient.builder()
            .gatewayDeviceProperty(GatewayDeviceProperty.builder().did("d1").build()).build();

    @Test
    void writerIdleSendsPingThroughTheEncoder() {
        // MqttEncoder sits after the handler, so the ping leaves the channel as encoded bytes.
        EmbeddedChannel channel = new EmbeddedChannel(new HeartBeatHandler(client), MqttEncoder.INSTANCE);

        channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);

        ByteBuf ping = channel.readOutbound();
        // C000 is the two-byte MQTT PINGREQ packet: its fixed header and a zero remaining length.
        assertEquals("C000", EncryptUtil.byteBuf2hex(ping));
        // readOutbound hands over the buffer, so the test releases it.
        ping.release();
    }

    @Test
    void readerIdleClosesTheChannel() {
        EmbeddedChannel channel = new EmbeddedChannel(new HeartBeatHandler(client), MqttEncoder.INSTANCE);

        channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT);

        assertFalse(channel.isOpen());
    }
}
