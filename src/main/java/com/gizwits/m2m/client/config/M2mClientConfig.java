package com.gizwits.m2m.client.config;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * m2m 客户端配置
 */
@Getter
@Setter
@ToString
public class M2mClientConfig {

    /**
     * agent 接口地址 host[:port], 为空时使用 GizwitsAgentApi 的默认地址
     */
    private String apiHost;

    /**
     * 心跳间隔 (秒)
     */
    private Integer heartbeatIntervalSeconds = 30;

    /**
     * 连接失败后的重连间隔 (秒)
     */
    private Integer reconnectionIntervalSeconds = 5;
}
