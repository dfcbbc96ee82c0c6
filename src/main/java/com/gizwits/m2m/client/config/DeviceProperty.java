/*
 * Holds one device's registration inputs, which SimpleCredentialStore copies field by field into a
 * registration request, plus the did written back after registration. The gateway subclass reuses
 * it through @SuperBuilder, so gateway and child builders share the same fields.
 */
package com.gizwits.m2m.client.config;

import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO.RegistrationType;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 设备属性: 设备注册所需信息及注册得到的 did
 */
@Getter
@Setter
@SuperBuilder
public class DeviceProperty {

    /**
     * 产品key
     */
    private String productKey;

    /**
     * 产品秘钥
     */
    private String productSecret;

    /**
     * 设备MAC地址
     */
    private String mac;

    /**
     * 设备密码
     */
    private String passcode;

    /**
     * 是否需要恢复出厂设置
     */
    private boolean reset;

    /**
     * 变长协议
     */
    private boolean variableLength;

    /**
     * udp加密
     */
    private boolean udpEncrypt;

    /**
     * 是否为低功耗设备
     */
    private boolean lowPower;

    /**
     * 是否由网关自动生成身份因子
     */
    private boolean autoGenerateCode;

    /**
     * 设备注册类型, 为空时默认normal
     */
    private RegistrationType registrationType;

    /**
     * Mesh 外部唯一标识ID
     */
    private String meshId;

    /**
     * 设备扩展信息中的设备角色
     */
    private RestExtra resetExtra;

    /**
     * 设备唯一识别 ID, 注册后获得
     */
    private String did;

    /**
     * @return 是否已注册 (已有 did)
     */
    public boolean registered() {
        // A null, empty or whitespace-only did counts as unregistered, so provision registers the
        // device again.
        return StringUtils.isNotBlank(did);
    }
}
