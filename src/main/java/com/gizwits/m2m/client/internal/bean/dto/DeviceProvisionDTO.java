/*
 * Request bean for the provision lookup, carrying the product key, secret and did; its private
 * constructor is reached only through the Lombok builder, which validates all three.
 */
package com.gizwits.m2m.client.internal.bean.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class DeviceProvisionDTO  extends AbstractAgentRequestDTO {

    /**
     * 设备唯一识别符
     */
    @JsonProperty(value = "did")
    private final String did;

    @Builder
    private DeviceProvisionDTO(@NonNull String productKey, @NonNull String productSecret,
                               @NonNull String did) {
        super(productKey, productSecret);
        this.did = did;

        Preconditions.checkArgument(
                StringUtils.isNotBlank(productKey), "the product key can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(productSecret), "the product secret can not be blank");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(this.did), "the did can not be blank");
    }

    /**
     * deviceProvision encrypts this value with the product secret for the query string.
     */
    public String getDid() {
        return did;
    }

    @Override
    public String toString() {
        // Only the did is printed, so the product key and secret do not appear in this text.
        return "DeviceProvisionDTO(did=" + this.getDid() + ")";
    }
}
