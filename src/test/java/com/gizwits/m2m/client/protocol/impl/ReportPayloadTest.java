/*
 * Checks the hex wire form that the report payload builders produce and the rejection of empty
 * lists. Each expected string is a fixed four-byte prefix, then a length field, then flag,
 * command, sequence number, action byte and body. The length counts every byte after it.
 */
package com.gizwits.m2m.client.protocol.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class ReportPayloadTest {

    @Test
    void deviceAttrsReportCountsFlagThroughBodyInLength() {
        DeviceAttrsReportPayload payload = DeviceAttrsReportPayload.builder().bizHexStr("0102").build();

        // The length 0x0a = 10 is the 8 header bytes plus the two body bytes 0102.
        assertEquals("00000003" + "0a" + "00" + "0093" + "00000000" + "14" + "0102", payload.toHexStr());
    }

    @Test
    void lengthOfOddDigitCountGetsLeadingZero() {
        // 8 bytes of flag, cmd, sn and action plus 248 body bytes give 256 = 0x100
        DeviceAttrsReportPayload payload = DeviceAttrsReportPayload.builder()
                .bizHexStr(String.join("", Collections.nCopies(248, "ab"))).build();

        // 0x100 has three hex digits, so one zero is put in front to make whole bytes.
        assertEquals("0100", payload.lengthStr());
    }

    @Test
    void childDeviceAttrReportEncodesEachItem() {
        // Length 0x11 = 17 is 8 header bytes plus 9 item bytes. The item's biz length 0002 counts
        // its action byte and the one biz byte, and 6162 is the ASCII of ab.
        ChildDeviceAttrReportPayload payload = ChildDeviceAttrReportPayload.builder()
                .items(Collections.singletonList(ChildDeviceAttrReportPayload.Item.builder()
                        .childDeviceId("ab").childDeviceBizHex("01").build()))
                .build();

        // count, id length, id, biz length, NONE action, biz
        assertEquals("00000003" + "11" + "00" + "0093" + "00000000" + "55" + "0001" + "02" + "6162" + "0002" + "00" + "01",
                payload.toHexStr());
    }

    @Test
    void childDeviceOnlineStatusReportGivesEveryIdTheStatus() {
        // Every id gets its own length byte and a trailing status byte, 00 here because online is
        // false. Length 17 = 8 header bytes + 2 count bytes + 4 for ab + 3 for z.
        ChildDeviceOnlineStatusReportPayload payload = ChildDeviceOnlineStatusReportPayload.builder()
                .online(false).childDeviceIdList(java.util.Arrays.asList("ab", "z")).build();

        assertEquals("00000003" + "11" + "00" + "0093" + "00000000" + "56" + "0002" + "02" + "6162" + "00" + "01" + "7a" + "00",
                payload.toHexStr());
    }

    @Test
    void emptyListsAreRejected() {
        // Both builders throw at build time, so an empty list never reaches encoding.
        assertThrows(IllegalArgumentException.class, () -> ChildDeviceOnlineStatusReportPayload.builder()
                .online(true).childDeviceIdList(Collections.emptyList()).build());
        assertThrows(IllegalArgumentException.class, () -> ChildDeviceAttrReportPayload.builder()
                .items(Collections.emptyList()).build());
    }
}
