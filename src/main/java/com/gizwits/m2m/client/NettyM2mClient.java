/*
 * Connects a gateway device to an MQTT server over Netty and publishes messages to it. connect()
 * first asks the credential store for a provision (host and port), then opens a TCP channel whose
 * pipeline does idle detection, heartbeats, MQTT decoding and encoding, and MQTT protocol
 * handling, and hands that handler the promise it returns. The open channel is kept in a volatile
 * field, and every publish overload ends in the four-argument publish, which writes through
 * sendAndFlush. Message ids come from a counter that restarts on each successful connect. Failed
 * connects are retried on a separate executor, so a retry that blocks waiting for a provision does
 * not tie up an IO thread.
 */
package com.gizwits.m2m.client;

import com.gizwits.m2m.client.config.CredentialStore;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.config.M2mClientConfig;
import com.gizwits.m2m.client.config.SimpleCredentialStore;
import com.gizwits.m2m.client.handler.HeartBeatHandler;
import com.gizwits.m2m.client.handler.M2mMqttChannelHandler;
import com.gizwits.m2m.client.internal.bean.vo.DeviceProvisionVO;
import com.gizwits.m2m.client.utils.GLog;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.NettyRuntime;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.DefaultEventExecutor;
import io.netty.util.concurrent.DefaultPromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import io.netty.util.concurrent.PromiseNotifier;
import io.netty.util.internal.SystemPropertyUtil;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;

/**
 * a implementation for {@link M2mClient} via netty
 */
public class NettyM2mClient implements M2mClient {

    /**
     * mqtt msg id
     */
    private final LongAdder nextMsgId = new LongAdder();
    /**
     * 当前mqtt连接时使用的服务端ip
     */
    private String provisionHost;
    /**
     * 当前mqtt连接时使用的服务端端口号
     */
    private int provisionPort;
    /**
     * mqtt连接引导器
     */
    private Bootstrap bootstrap;
    /**
     * 通信的mqtt通道
     */
    private volatile Channel channel;
    /**
     * 连接失败后的重连在此执行, 不占用 IO 线程 (获取 provision 失败时 connect 会阻塞)
     */
    private final EventExecutor reconnectExecutor = new DefaultEventExecutor();

    /**
     * gizwits m2m client config properties
     */
    private final M2mClientConfig clientConfig;

    /**
     * gateway device property
     */
    private final GatewayDeviceProperty gatewayDeviceProperty;

    /**
     * gizwits credential store
     */
    private CredentialStore credentialStore;

    /**
     * topic message handler
     */
    private final MessageHandler messageHandler;

    public NettyM2mClient(M2mClientConfig config, @NonNull GatewayDeviceProperty gatewayDeviceProperty, MessageHandler messageHandler) {
        this.clientConfig = ObjectUtils.defaultIfNull(config, new M2mClientConfig());
        this.gatewayDeviceProperty = gatewayDeviceProperty;
        // The store is built from the device property and the API host; connect() replaces it with
        // a fresh one each time a provision cannot be obtained.
        this.credentialStore = new SimpleCredentialStore(gatewayDeviceProperty, clientConfig.getApiHost());
        this.messageHandler = ObjectUtils.defaultIfNull(messageHandler, MessageHandler.identity());
    }

    private static Bootstrap generatedBootstrap() {
        // The thread count is the io.netty.eventLoopThreads property, or twice the CPU count, but
        // never below 2: with 4 CPUs and no property it is 8, and with the property set to 1 it is
        // 2.
        int defaultCoreSize = Math.max(2, SystemPropertyUtil.getInt("io.netty.eventLoopThreads", NettyRuntime.availableProcessors() * 2));
        Bootstrap bootstrap;
        // The native epoll transport is used when Netty reports it available; otherwise the
        // portable NIO transport is used.
        if (Epoll.isAvailable()) {
            bootstrap = new Bootstrap()
                    .group(new EpollEventLoopGroup(defaultCoreSize))
                    .channel(EpollSocketChannel.class);
        } else {
            bootstrap = new Bootstrap()
                    .group(new NioEventLoopGroup(defaultCoreSize))
                    .channel(NioSocketChannel.class);
        }

        bootstrap.option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                // 默认启用内存池 bytebuf分配器
                .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                // 连接超时
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                // 写缓冲超过高水位时通道不可写，降到低水位以下恢复可写
                .option(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(128 * 1024, 256 * 1024));

        return bootstrap;
    }

    /**
     * A new initializer is built on each connect() so that the channel opened by that call gets
     * that call's promise.
     */
    private ChannelInitializer<SocketChannel> getSocketChannelChannelInitializer(Promise<ConnectResult> connectResultPromise) {
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                ChannelPipeline p = socketChannel.pipeline();
                // Reader idle is twice the heartbeat interval and writer idle equals it, with
                // all-idle disabled: a 30 second heartbeat gives 60 seconds and 30 seconds.
                p.addLast(new IdleStateHandler(clientConfig.getHeartbeatIntervalSeconds().intValue() * 2, clientConfig.getHeartbeatIntervalSeconds().intValue(), 0, TimeUnit.SECONDS));
                p.addLast(new HeartBeatHandler(NettyM2mClient.this));
                // The decoder sits before the protocol handler, so the handler receives decoded
                // MQTT messages, while the encoder turns outbound MQTT messages into bytes.
                p.addLast(new MqttDecoder());
                p.addLast(MqttEncoder.INSTANCE);
                p.addLast(new M2mMqttChannelHandler(NettyM2mClient.this, connectResultPromise));
            }
        };
    }

    /**
     * next mqtt msg id
     *
     * @return mqtt msg id
     */
    @Override
    public synchronized int getNextMqttMsgId() {
        // Synchronized because a LongAdder alone would not make the increment and the read one
        // step; two concurrent callers could otherwise get the same id.
        nextMsgId.increment();
        return nextMsgId.intValue();
    }

    private synchronized void resetNextMqttMsgId() {
        // After the reset, the next getNextMqttMsgId() returns 1, so ids restart at 1 on each new
        // connection.
        long last = nextMsgId.sumThenReset();
        GLog.i(String.format("last mqtt msg id is %s ", last));
    }

    @Override
    public CredentialStore credentialStore() {
        return this.credentialStore;
    }

    /**
     * connection
     */
    @Override
    public Promise<ConnectResult> connect() {
        // The bootstrap and its event loop group are created once and reused by every later
        // connect and retry.
        if (Objects.isNull(this.bootstrap)) {
            this.bootstrap = generatedBootstrap();
        }
        // The promise runs its listeners on an event loop taken from the bootstrap's group.
        Promise<ConnectResult> connectResultPromise = new DefaultPromise<>(this.bootstrap.config().group().next());
        // Replacing the handler before connecting binds the new channel's pipeline to this call's
        // promise; a retry's connect() replaces it again with its own.
        this.bootstrap.handler(getSocketChannelChannelInitializer(connectResultPromise));

        DeviceProvisionVO provision = credentialStore.provision();
        // Blocks the calling thread until a provision is obtained, retrying every 5 seconds with a
        // freshly built credential store; an interrupt ends the wait with a failed promise.
        while (true) {
            if (Objects.nonNull(provision)) {
                provisionHost = provision.getHost();
                provisionPort = provision.getPort();
                // The connect is asynchronous: this call returns at once, and the listener runs
                // when the TCP connect succeeds or fails, which includes the 3000 ms connect
                // timeout.
                ChannelFuture future = bootstrap.connect(provisionHost, provisionPort);
                future.addListener((ChannelFutureListener) futureListener -> {
                    if (futureListener.isSuccess()) {
                        GLog.i(String.format("Connect success. %s:%d", provisionHost, provisionPort));
                        // Ids are reset before the channel is stored, so no publish on the new
                        // channel uses an id from the old one.
                        this.resetNextMqttMsgId();
                        this.channel = futureListener.channel();
                    } else {
                        GLog.i(String.format("Connect failure. %s:%d,will try connect in %d seconds", provisionHost, provisionPort, clientConfig.getReconnectionIntervalSeconds()));
                        // A failed attempt calls connect() again after the reconnection interval
                        // on the reconnect executor, as it may block; that call's new promise
                        // completes this one.
                        reconnectExecutor.schedule(() -> PromiseNotifier.cascade(connect(), connectResultPromise), clientConfig.getReconnectionIntervalSeconds().intValue(), TimeUnit.SECONDS);
                    }
                });
                // Returned before the connect finishes; on success this method never completes the
                // promise, leaving that to the protocol handler that received it in the
                // initializer.
                return connectResultPromise;
            }
            GLog.w("Get device provision failure, Please check the Network or Config");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return connectResultPromise.setFailure(e);
            }
            // Rebuilding the store from the same device property and API host gives each retry a
            // fresh store rather than reusing the one that failed.
            this.credentialStore = new SimpleCredentialStore(gatewayDeviceProperty, clientConfig.getApiHost());
            provision = credentialStore.provision();
        }
    }

    private ChannelFuture sendAndFlush(Object msg) {
        // Before the first successful connect there is no channel, and null is returned instead of
        // a future; callers must check for it. A message that is not written is released.
        if (this.channel == null) {
            GLog.w("waring! the channel is null");
            ReferenceCountUtil.release(msg);
            return null;
        }
        // A channel stays in the field after it closes, so it must be checked for activity before
        // each write.
        if (channel.isActive()) {
            return channel.writeAndFlush(msg);
        }
        // Releasing here keeps the payload from leaking when nothing will write it; the caller
        // sees the failure through the returned future.
        ReferenceCountUtil.release(msg);
        return channel.newFailedFuture(new RuntimeException("Channel is closed!"));
    }

    @Override
    public Future<Void> publish(String topic, ByteBuf byteBuf, MqttQoS qoS, boolean retain) {
        // An id is taken for every QoS, including QoS 0; the payload buffer becomes the message
        // content and is released by sendAndFlush if the message is not written.
        MqttPublishMessage message = MqttMessageBuilders.publish().qos(qoS).retained(retain)
                .topicName(topic).payload(byteBuf).messageId(getNextMqttMsgId()).build();
        return sendAndFlush(message);
    }

    /**
     * {@link NettyM2mClient} builder
     *
     * @return instance of builder
     */
    public static NettyM2mClientBuilder builder() {
        return new NettyM2mClientBuilder();
    }

    @Override
    public GatewayDeviceProperty getGatewayDeviceProperty() {
        return this.gatewayDeviceProperty;
    }

    @Override
    public MessageHandler getMessageHandler() {
        return this.messageHandler;
    }

    @Override
    public CredentialStore getCredentialStore() {
        // Returns the current store, which may differ from the one built in the constructor after
        // connect() has retried a provision.
        return this.credentialStore;
    }

    @Override
    public M2mClientConfig getClientConfig() {
        return this.clientConfig;
    }

    /**
     * client builder
     */
    public static class NettyM2mClientBuilder {
        private M2mClientConfig config;
        private GatewayDeviceProperty gatewayDeviceProperty;
        private MessageHandler messageHandler;

        /**
         * Package-private, so callers outside the package obtain a builder through
         * NettyM2mClient.builder().
         */
        NettyM2mClientBuilder() {
        }

        public NettyM2mClientBuilder config(M2mClientConfig config) {
            this.config = config;
            return this;
        }


        public NettyM2mClientBuilder gatewayDeviceProperty(@NonNull GatewayDeviceProperty gatewayDeviceProperty) {
            this.gatewayDeviceProperty = gatewayDeviceProperty;
            return this;
        }

        public NettyM2mClientBuilder messageHandler(MessageHandler messageHandler) {
            this.messageHandler = messageHandler;
            return this;
        }

        public NettyM2mClient build() {
            return new NettyM2mClient(config, gatewayDeviceProperty, messageHandler);
        }

        /**
         * Prints the three collected fields through their own toString methods, with "null" for
         * any that are unset.
         */
        public String toString() {
            return "NettyM2mClient.NettyM2mClientBuilder(config=" + this.config + ", gatewayDeviceProperty=" + this.gatewayDeviceProperty + ", messageHandler=" + this.messageHandler + ")";
        }
    }
}
