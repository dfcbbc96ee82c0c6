/*
 * Turns idle events into heartbeat actions: writer idle sends an MQTT PINGREQ, reader idle closes
 * the channel. The client reference is used only for the did in log lines.
 */
package com.gizwits.m2m.client.handler;

import com.gizwits.m2m.client.NettyM2mClient;
import com.gizwits.m2m.client.utils.GLog;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * 心跳: 写空闲时发送 PINGREQ, 读空闲时关闭通道 (由 M2mMqttChannelHandler 重连)
 */
public class HeartBeatHandler extends ChannelInboundHandlerAdapter {

    private final NettyM2mClient m2mClient;

    public HeartBeatHandler(NettyM2mClient m2mClient) {
        this.m2mClient = m2mClient;
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        // Every other user event goes on to the next handler unchanged.
        if (!(evt instanceof IdleStateEvent)) {
            super.userEventTriggered(ctx, evt);
            return;
        }
        IdleState state = ((IdleStateEvent) evt).state();
        // ALL_IDLE matches neither branch, so it is dropped here and not forwarded.
        if (state == IdleState.WRITER_IDLE) {
            GLog.i(String.format("Send ping. %s", m2mClient.getGatewayDeviceProperty().getDid()));
            // 经由整个 pipeline 写出, MqttEncoder 位于本 handler 之后
            ctx.channel().writeAndFlush(MqttMessage.PINGREQ);
        } else if (state == IdleState.READER_IDLE) {
            GLog.w(String.format("No message from server, close the channel. %s", m2mClient.getGatewayDeviceProperty().getDid()));
            ctx.close();
        }
    }
}
