/*
 * Builds the hex frame for a 0x0093 command that reports child devices going online or offline.
 * One status flag applies to every id in the list. bodyHexStr passes the flag and the list to
 * childDeviceOnlineBodyHexString, and the inherited framing puts the
 * REPORT_CHILD_DEV_ONLINE_STATUS action before that body.
 */
package com.gizwits.m2m.client.protocol.impl;

import com.gizwits.m2m.client.protocol.AbstractCommandPayload;
import com.gizwits.m2m.client.protocol.Actions;
import com.gizwits.m2m.client.utils.EncryptUtil;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * 子设备上下线 0x0093
 */
@Getter
public class ChildDeviceOnlineStatusReportPayload extends AbstractCommandPayload {
    private final List<String> childDeviceIdList;

    private final Boolean online;

    private final Actions actionHexStr;

    @Builder
    public ChildDeviceOnlineStatusReportPayload(@NonNull List<String> childDeviceIdList, @NonNull Boolean online) {
        this.online = online;
        this.childDeviceIdList = childDeviceIdList;
        this.actionHexStr = Actions.REPORT_CHILD_DEV_ONLINE_STATUS;
        Preconditions.checkArgument(childDeviceIdList.size() != 0, "the child device id list can not be empty");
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
        return childDeviceOnlineBodyHexString(getOnline(), getChildDeviceIdList());
    }

    /**
     * The body is a four-digit id count followed by, for each id, its byte length in two hex
     * digits, its lower-cased hex and "01" for online or "00" for offline. For example, ids "a"
     * and "bc" online give "0002", then "01", the hex of "a" and "01", then "02", the hex of "bc"
     * and "01". Bytes come from String.getBytes, which uses the platform default charset.
     */
    static String childDeviceOnlineBodyHexString(boolean online, List<String> childDeviceIdList) {
        String startHexStr = StringUtils.leftPad(Integer.toHexString(childDeviceIdList.size()), 4, '0');
        String itemHexStr = childDeviceIdList.stream()
                .map(it -> EncryptUtil.byte2hex(it.getBytes()).toLowerCase())
                .map(id -> StringUtils.leftPad(Integer.toHexString(id.length() / 2), 2, '0') + id + (online ? "01" : "00"))
                .collect(Collectors.joining());
        return startHexStr + itemHexStr;
    }
}
