/*
 * Wraps attribute hex supplied by the caller as the body of a 0x0093 device report frame, with
 * flag "00", an all-zero sequence and an action the caller can choose.
 */
package com.gizwits.m2m.client.protocol.impl;

import com.gizwits.m2m.client.protocol.AbstractCommandPayload;
import com.gizwits.m2m.client.protocol.Actions;
import com.google.common.base.Preconditions;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 设备属性上报 0x0093 action 为具体的子业务根据业务来,默认是 REPORT_ATTRS_VARIABLE_LENGTH.
 */
@Getter
public class DeviceAttrsReportPayload extends AbstractCommandPayload {
    
    private final String bizHexStr;

    private final Actions actionHexStr;

    @Builder
    public DeviceAttrsReportPayload(Actions actionHexStr, @NonNull String bizHexStr) {
        // A null action falls back to REPORT_ATTRS_VARIABLE_LENGTH. A blank hex string is
        // rejected, but otherwise the hex is used unchanged, and lengthStr counts it at two hex
        // digits per byte.
        this.actionHexStr = ObjectUtils.defaultIfNull(actionHexStr, Actions.REPORT_ATTRS_VARIABLE_LENGTH);
        Preconditions.checkArgument(StringUtils.isNotBlank(bizHexStr), "the biz hex string can not be blank");
        this.bizHexStr = bizHexStr;
    }

    @Override
    public String flagHexStr() {
        return "00";
    }

    @Override
    public String cmdHexStr() {
        return "0093";
    }

    @Override
    public String snHexStr() {
        return "00000000";
    }

    @Override
    public String bodyHexStr() {
        return getBizHexStr();
    }
}
