/*
 * Registers the gateway and its children through the agent API, then asks for the gateway's
 * provision info. Dids are written back into the supplied property objects, so the caller's
 * GatewayDeviceProperty is the shared state: devices that already have a did are skipped on later
 * calls, and connectMessage reads the did from it. provision must therefore run before
 * connectMessage, which uses the did as MQTT client id and username and the passcode as password.
 */
package com.gizwits.m2m.client.config;

import com.gizwits.m2m.client.internal.GizwitsAgentApi;
import com.gizwits.m2m.client.internal.bean.dto.DeviceProvisionDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO.RegistrationType;
import com.gizwits.m2m.client.internal.bean.vo.DeviceProvisionVO;
import com.gizwits.m2m.client.utils.GLog;

import io.netty.handler.codec.mqtt.MqttConnectMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttVersion;

import java.nio.charset.StandardCharsets;

/**
 * 通过 agent 接口注册网关及子设备, 凭据保存在 {@link GatewayDeviceProperty} 中
 */
public class SimpleCredentialStore implements CredentialStore {

    /**
     * mqtt keep alive (秒), 默认心跳间隔的两倍
     */
    private static final int KEEP_ALIVE_SECONDS = 60;

    private final GatewayDeviceProperty gatewayDeviceProperty;

    private final GizwitsAgentApi agentApi;

    public SimpleCredentialStore(GatewayDeviceProperty gatewayDeviceProperty, String apiHost) {
        this.gatewayDeviceProperty = gatewayDeviceProperty;
        this.agentApi = new GizwitsAgentApi(apiHost);
    }

    @Override
    public DeviceProvisionVO provision() {
        try {
            // The gateway goes first because every child registration sends the gateway's did.
            if (!gatewayDeviceProperty.registered()) {
                gatewayDeviceProperty.setDid(agentApi.deviceRegistration(registration(gatewayDeviceProperty).build()));
            }
            // A child whose registration failed keeps a blank did and is tried again on the next
            // provision call.
            for (DeviceProperty child : gatewayDeviceProperty.getChildDeviceProperties()) {
                if (!child.registered()) {
                    registerChild(child);
                }
            }
            return agentApi.deviceProvision(DeviceProvisionDTO.builder()
                    .productKey(gatewayDeviceProperty.getProductKey())
                    .productSecret(gatewayDeviceProperty.getProductSecret())
                    .did(gatewayDeviceProperty.getDid())
                    .build());
        } catch (RuntimeException e) {
            // Gateway registration or provisioning failures end here as null without rethrowing;
            // children registered before the failure keep their dids.
            GLog.e("Get device provision failure", e);
            return null;
        }
    }

    /**
     * 子设备注册失败时保持未注册
     */
    private void registerChild(DeviceProperty child) {
        try {
            // The type is forced to SUB_DEV whatever the child's own registrationType says, and
            // the gateway did links the child to its gateway.
            child.setDid(agentApi.deviceRegistration(registration(child)
                    .registrationType(RegistrationType.SUB_DEV)
                    .gatewayDid(gatewayDeviceProperty.getDid())
                    .build()));
        } catch (RuntimeException e) {
            GLog.e(String.format("Registered child device failure %s", child.getMac()), e);
        }
    }

    /**
     * Returns the builder rather than a built DTO so registerChild can add type and gateway did
     * before build; a null registrationType is passed through as is.
     */
    private static DeviceRegistrationDTO.DeviceRegistrationDTOBuilder registration(DeviceProperty property) {
        return DeviceRegistrationDTO.builder()
                .productKey(property.getProductKey())
                .productSecret(property.getProductSecret())
                .mac(property.getMac())
                .passcode(property.getPasscode())
                .reset(property.isReset())
                .variableLength(property.isVariableLength())
                .udpEncrypt(property.isUdpEncrypt())
                .lowPower(property.isLowPower())
                .autoGenerateCode(property.isAutoGenerateCode())
                .registrationType(property.getRegistrationType())
                .meshId(property.getMeshId())
                .resetExtra(property.getResetExtra());
    }

    @Override
    public String getDid() {
        return gatewayDeviceProperty.getDid();
    }

    @Override
    public MqttConnectMessage connectMessage() {
        // Needs a non-null passcode; with clean session set, the broker keeps no session state
        // between connections.
        return MqttMessageBuilders.connect()
                .protocolVersion(MqttVersion.MQTT_3_1_1)
                .clientId(getDid())
                .username(getDid())
                .password(gatewayDeviceProperty.getPasscode().getBytes(StandardCharsets.UTF_8))
                .cleanSession(true)
                .keepAlive(KEEP_ALIVE_SECONDS)
                .build();
    }
}
