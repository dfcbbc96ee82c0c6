package com.gizwits.m2m.client.config;

/**
 * 设备注册扩展信息中的设备角色 (restModel and deviceFlag), 见 DeviceRegistrationDTO#parseExtra
 */
public enum RestExtra {
    /**
     * 中控
     */
    CENTER_CONTROL,
    /**
     * 中控和子设备
     */
    CENTER_CONTROL_AND_SUB_DEV,
    /**
     * 中控和子设备, 绑定
     */
    CENTER_CONTROL_AND_SUB_DEV_BINDING,
    /**
     * 中控子设备
     */
    CENTER_CONTROL_SUB_DEV,
    /**
     * 中控子设备, 绑定
     */
    CENTER_CONTROL_SUB_DEV_BINDING,
    /**
     * 中控部分子设备
     */
    CENTER_CONTROL_PART_SUB_DEV,
    /**
     * 中控部分子设备, 绑定
     */
    CENTER_CONTROL_PART_SUB_DEV_BINDING,
    /**
     * 网关, 绑定
     */
    GATEWAY_BINDING,
    /**
     * 网关和子设备, 绑定
     */
    GATEWAY_AND_SUB_DEV_BINDING,
    /**
     * 网关子设备, 绑定
     */
    GATEWAY_SUB_DEV_BINDING,
}
