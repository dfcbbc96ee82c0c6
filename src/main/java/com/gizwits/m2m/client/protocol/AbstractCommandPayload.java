package com.gizwits.m2m.client.protocol;

import com.gizwits.m2m.client.utils.EncryptUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象命令包解析实现
 */
public abstract class AbstractCommandPayload implements CommandPayload {

    protected final String headerHexStr = "00000003";

    public abstract Actions getActionHexStr();

    @Override
    public String actionHexStr() {
        return getActionHexStr().getCode();
    }

    @Override
    public String lengthStr() {
        String flag = flagHexStr();
        String cmd = cmdHexStr();
        String seq = snHexStr();
        String action = actionHexStr();
        String body = bodyHexStr();
        // Counts bytes from flag through body, two hex digits per byte; the header and the length
        // field itself are excluded. Example: flag "00", cmd "0093", sn "00000000", a 2-digit
        // action and a 4-digit body give 20 digits, so 10 bytes.
        int len = (flag + cmd + seq + action + body) .length() / 2;
        String lenStr = Integer.toHexString(len);
        // An odd digit count gets one leading zero so it converts to whole bytes, e.g. 0x1a3
        // becomes "01a3". The field has no fixed width: 255 is "ff" and 256 is "0100".
        return lenStr.length() % 2 == 0 ? lenStr: StringUtils.leftPad(lenStr, lenStr.length() + 1, '0');
    }


    public String toHexStr() {
        // The concatenation order is the byte order sent.
        return headerHexStr + lengthStr() + flagHexStr() + cmdHexStr() + snHexStr() + actionHexStr() + bodyHexStr();
    }

    public byte[] toBytes() {
        return EncryptUtil.hex2byte(toHexStr());
    }

    public ByteBuf toByteBuf() {
        return Unpooled.wrappedBuffer(toBytes());
    }
}
