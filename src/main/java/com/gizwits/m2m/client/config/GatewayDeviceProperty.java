package com.gizwits.m2m.client.config;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * 网关设备属性, 含其下的子设备
 */
@Getter
@Setter
@SuperBuilder
public class GatewayDeviceProperty extends DeviceProperty {

    /**
     * 子设备属性
     */
    @Builder.Default
    private List<DeviceProperty> childDeviceProperties = new ArrayList<>();
}
