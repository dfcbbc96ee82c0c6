/*
 * Builds the hex frame for a 0x0093 command that reports attributes of one or more child devices.
 * bodyHexStr writes a four-digit item count and then each item encoded by encodeChildBizItem. The
 * inherited toHexStr puts that body after flag "00", an all-zero sequence and the
 * REPORT_CHILD_DEV_ATTRS action.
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
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 子设备属性上报 0x0093
 */
@Getter
public class ChildDeviceAttrReportPayload extends AbstractCommandPayload {
    private final List<Item> items;

    private final Actions actionHexStr;

    @Builder
    public ChildDeviceAttrReportPayload(@NonNull List<Item> items) {
        this.items = items;
        this.actionHexStr = Actions.REPORT_CHILD_DEV_ATTRS;
        Preconditions.checkArgument(items.size() != 0, "the item list can not be empty");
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
        // The count is padded to four hex digits, so three items give "0003".
        String startHexStr = StringUtils.leftPad(Integer.toHexString(getItems().size()), 4, '0');
        String itemsHexStr = getItems().stream().map(ChildDeviceAttrReportPayload::encodeChildBizItem).collect(Collectors.joining());
        return startHexStr + itemsHexStr;
    }

    /**
     * Each item is written as the id's byte length in two hex digits, the id bytes as hex, a
     * four-digit length and then the action code followed by the attribute hex. For id "ab" (two
     * bytes), the length field is "02". If the action code and attribute hex hold six digits
     * together, the second length is "0003". leftPad never shortens, so these fields keep their
     * widths only up to 255 and 65535 bytes.
     */
    static String encodeChildBizItem(Item it) {
        // 子设备 id hex
        String cdiHexStr = EncryptUtil.byte2hex(it.getChildDeviceId().getBytes());
        // 子设备 id 长度
        String cdiHexLen = StringUtils.leftPad(Integer.toHexString(cdiHexStr.length() / 2), 2, '0');

        // 子设备 协议 + 属性 hex
        String bizHexStr = it.getAction().getCode() + it.getChildDeviceBizHex();
        // 子设备 属性 hex 长度
        String bizHexLen = StringUtils.leftPad(Integer.toHexString(bizHexStr.length() / 2), 4, '0');

        return cdiHexLen + cdiHexStr + bizHexLen + bizHexStr;
    }

    @ToString
    @Getter
    @Setter
    public static class Item {
        private String childDeviceId;
        private String childDeviceBizHex;
        private Actions action;

        @Builder
        public Item(Actions action, @NonNull String childDeviceId, @NonNull String childDeviceBizHex) {
            // A null action becomes Actions.NONE, and its code still leads the business hex.
            this.action = ObjectUtils.defaultIfNull(action, Actions.NONE);
            this.childDeviceId = childDeviceId;
            this.childDeviceBizHex = childDeviceBizHex;
            Preconditions.checkArgument(StringUtils.isNotBlank(this.childDeviceId), "the child device id can not be blank");
            Preconditions.checkArgument(StringUtils.isNotBlank(this.childDeviceBizHex), "the child device biz hex can not be blank");
        }
    }
}
