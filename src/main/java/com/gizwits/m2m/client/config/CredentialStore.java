package com.gizwits.m2m.client.config;

import com.gizwits.m2m.client.internal.bean.vo.DeviceProvisionVO;

import io.netty.handler.codec.mqtt.MqttConnectMessage;

/**
 * 设备凭据: 注册, provision 及 mqtt 认证消息
 */
public interface CredentialStore {

    /**
     * 注册未注册的设备并获取 mqtt 服务地址
     *
     * @return provision 信息, 获取失败时为 null
     */
    DeviceProvisionVO provision();

    /**
     * @return 网关设备 did
     */
    String getDid();

    /**
     * @return mqtt 认证消息
     */
    MqttConnectMessage connectMessage();
}
