/*
 * Handles inbound MQTT traffic for one M2M client connection. When the channel becomes active it
 * sends the credential store's CONNECT message, and channelRead0 then routes each decoded message
 * by type. A CONNACK completes the connect promise. On acceptance it also subscribes to the
 * app2dev topic of the device's did and then announces registered child devices as online, while a
 * not-authorized refusal triggers a fresh CONNECT on the same channel. QoS 0 publishes go to the
 * client's message handler, and a lost channel calls the client's connect again.
 */
package com.gizwits.m2m.client.handler;

import com.gizwits.m2m.client.ConnectResult;
import com.gizwits.m2m.client.NettyM2mClient;
import com.gizwits.m2m.client.config.DeviceProperty;
import com.gizwits.m2m.client.protocol.impl.ChildDeviceOnlineStatusReportPayload;
import com.gizwits.m2m.client.utils.GLog;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttSubscribeMessage;
import io.netty.util.concurrent.Promise;

import java.util.List;
import java.util.stream.Collectors;

public class M2mMqttChannelHandler extends SimpleChannelInboundHandler<MqttMessage> {

    /**
     * Client that supplies credentials, MQTT message ids, the message handler and publishing; the
     * reconnect in channelInactive also goes through it.
     */
    private final NettyM2mClient m2mClient;
    /**
     * Completed with success whether the broker accepts or refuses, carrying the return code; only
     * the not-authorized refusal leaves it pending while a new CONNECT is sent.
     */
    private final Promise<ConnectResult> connectResultPromise;

    public M2mMqttChannelHandler(NettyM2mClient m2mClient, Promise<ConnectResult> connectResultPromise) {
        this.m2mClient = m2mClient;
        this.connectResultPromise = connectResultPromise;
    }

    /**
     * mqtt 消息接收处理
     *
     * @param ctx
     * @param msg
     * @throws Exception
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) throws Exception {
        GLog.i(String.format("Receive message. %s", msg));

        switch (msg.fixedHeader().messageType()) {
            case CONNACK:
                handleConAck(ctx.channel(), (MqttConnAckMessage) msg);
                break;
            case SUBACK:
                handleSubAck((MqttSubAckMessage) msg);
                break;
            case PINGRESP:
                GLog.i("Receive pong");
                break;
            case PUBLISH:
                handlePublish((MqttPublishMessage) msg);
                break;
            default:
                GLog.w("Not support qos1、qos2 yet");
        }

    }

    /**
     * 消息处理
     *
     * @param msg
     */
    private void handlePublish(MqttPublishMessage msg) {
        switch (msg.fixedHeader().qosLevel()) {
            case AT_MOST_ONCE:
                // Only QoS 0 publishes reach the client's handler, which receives the topic name
                // and the payload buffer.
                m2mClient.getMessageHandler().handle(msg.variableHeader().topicName(), msg.payload());
                break;
            default:
                // The payload is released with msg after channelRead0 returns.
                GLog.w("Not support qos1、qos2 yet");
                break;
        }
    }

    private void handleSubAck(MqttSubAckMessage msg) {


    }

    private void handleConAck(Channel channel, MqttConnAckMessage msg) {
        switch (msg.variableHeader().connectReturnCode()) {
            case CONNECTION_ACCEPTED:
                GLog.i("Auth success");
                // The promise is completed before the subscribe is sent, so waiters see success
                // even if the subscription later fails.
                connectResultPromise.setSuccess(new ConnectResult(true, MqttConnectReturnCode.CONNECTION_ACCEPTED));

                // Subscribes to every topic under the device's did; for example, did abc gives
                // app2dev/abc/#.
                String topic = String.format("app2dev/%s/#", m2mClient.getCredentialStore().getDid());

                MqttSubscribeMessage subscribeMessage = MqttMessageBuilders.subscribe()
                        .messageId(m2mClient.getNextMqttMsgId())
                        .addSubscription(MqttQoS.AT_MOST_ONCE, topic)
                        .build();

                // Child-device wakeup runs only after the subscribe write succeeds, not after a
                // SUBACK arrives; a failed write is only logged.
                channel.writeAndFlush(subscribeMessage).addListener(f -> {
                    if (f.isSuccess()) {
                        GLog.i(String.format("Subscribe to %s success", topic));

                        tryWakeupChildDevices();

                    } else {
                        GLog.e(String.format("Subscribe to %s failure", topic));
                    }
                });

                break;
            case CONNECTION_REFUSED_NOT_AUTHORIZED:
                // Re-sends CONNECT on the same channel without completing the promise; the next
                // CONNACK is handled here again.
                sendMqttConnectMsg(channel);

                break;
            default:
                GLog.w("Auth failure");
                // Any other refusal still completes the promise successfully, with success false
                // and the broker's return code.
                connectResultPromise.setSuccess(new ConnectResult(false, msg.variableHeader().connectReturnCode()));
        }
    }

    /**
     * 推送子设备唤醒消息, 失败重试三次
     */
    private void tryWakeupChildDevices() {
        // Calls wakeupChildDevices up to three times and stops at the first call that does not
        // throw. For example, failures on attempts 1 and 2 and success on attempt 3 give two error
        // logs; three failures just end the loop.
        int retries = 3;
        int i = 1;

        while(i <= retries) {
            try {
                wakeupChildDevices();
            } catch (Exception e) {
                GLog.e(String.format("Retries[%d] wakeup failure. ", i), e);
                i++;
                continue;
            }

            break;
        }

    }

    /**
     * 子设备唤醒, 推送子设备唤醒消息
     */
    private void wakeupChildDevices() {
        // Only registered child devices are announced, each identified by its MAC.
        List<String> deviceIdList = m2mClient.getGatewayDeviceProperty().getChildDeviceProperties()
                .stream()
                .filter(DeviceProperty::registered)
                .map(DeviceProperty::getMac)
                .collect(Collectors.toList());

        // Nothing is published when no child device is registered.
        if (deviceIdList.isEmpty()) {
            return;
        }

        ChildDeviceOnlineStatusReportPayload payload = ChildDeviceOnlineStatusReportPayload.builder()
                .online(true)
                .childDeviceIdList(deviceIdList)
                .build();

        m2mClient.publish(payload);
    }

    /**
     * mqtt服务连接成功后, 进行消息认证
     *
     * @param ctx
     * @throws Exception
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        // CONNECT goes out as soon as the TCP channel is active; the broker's CONNACK then drives
        // the rest through handleConAck.
        sendMqttConnectMsg(ctx.channel());
    }

    private void sendMqttConnectMsg(Channel channel) {
        // 直接发送认证消息
        channel.writeAndFlush(m2mClient.getCredentialStore().connectMessage());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // 尝试重连
        m2mClient.connect();
        // m2mClient.connect() has already been called before this log line, from the event-loop
        // thread, each time this channel goes inactive.
        GLog.e("connect Inactive");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        GLog.e("catch exception:", cause);
        // Passes the exception on to the next handler after logging it.
        super.exceptionCaught(ctx, cause);
    }
}
