/*
 * Request bean for the OTA update check. Its Lombok-generated getters expose the fields to Jackson
 * under snake_case names, so encodeParams yields a sorted form body. The builder constructor fills
 * in defaults and validates every required field before the object can be used.
 */
package com.gizwits.m2m.client.internal.bean.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class DeviceOtaCheckDTO extends AbstractAgentRequestDTO {

    /**
     * Serialized as the codes 1, 2 and 3 rather than the constant names.
     */
    public enum Type {
        @JsonProperty("1")
        WIFI,
        @JsonProperty("2")
        MCU,
        @JsonProperty("3")
        SLAVE_MCU
    }

    /**
     * Serialized as 1 for PUSH and 2 for PULL, matching the otaid_type=1 wording in the
     * constructor's check.
     */
    public enum OtaIdType {
        @JsonProperty("1")
        PUSH,
        @JsonProperty("2")
        PULL

    }

    /**
     * 设备唯一识别 ID
     */
    private String did;

    /**
     * Sent as the passcode form field with no rename.
     */
    private String passcode;

    /**
     * 设备类型
     */
    @JsonProperty("type")
    private Type type;

    /**
     * 硬件版本
     */
    @JsonProperty("hard_version")
    private String hardVersion;

    /**
     * 软件版本
     */
    @JsonProperty("soft_version")
    private String softVersion;

    @JsonProperty("otaid_type")
    private OtaIdType otaIdType;

    @JsonProperty("otaid")
    private String otaId;


    @Builder
    public DeviceOtaCheckDTO(@NonNull String did, @NonNull String passcode, Type type,
                             @NonNull String hardVersion, @NonNull String softVersion,
                             @NonNull String productKey,
                             String otaId, OtaIdType otaIdType) {
        // deviceOtaCheck sends the encodeParams output without encrypting it, so the secret given
        // here is not used on that path.
        super(productKey, "not required");

        this.did = did;
        this.passcode = passcode;
        this.hardVersion = hardVersion;
        this.softVersion = softVersion;
        this.type = ObjectUtils.defaultIfNull(type, Type.WIFI);
        this.otaIdType = ObjectUtils.defaultIfNull(otaIdType, OtaIdType.PUSH);
        this.otaId = otaId;

        // Because otaIdType defaults to PUSH, a builder call that sets neither otaIdType nor otaId
        // fails here; PULL accepts a blank otaId.
        if (Objects.equals(this.otaIdType, OtaIdType.PUSH)) {
            Preconditions.checkArgument(StringUtils.isNotBlank(this.otaId), "otaid is required when otaid_type=1");
        }

        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.did), "the did can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.passcode), "the passcode can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.hardVersion), "the hard version can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.softVersion), "the soft version can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.productKey), "the pk can not be blank");
    }

    @Override
    @JsonProperty("product_key")
    public String getProductKey() {
        return super.getProductKey();
    }
}
