/*
 * Pins how DeviceRegistrationDTO derives its extra hex and its form parameters from builder
 * fields, and that a blank MAC fails at build time.
 */
package com.gizwits.m2m.client.internal.bean.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gizwits.m2m.client.config.RestExtra;

import org.junit.jupiter.api.Test;

class DeviceRegistrationDTOTest {

    private static DeviceRegistrationDTO.DeviceRegistrationDTOBuilder builder() {
        return DeviceRegistrationDTO.builder().productKey("pk").productSecret("ps").mac("m1").passcode("pc");
    }

    @Test
    void extraSetsRoleAndFlagBits() {
        // extra is 16 hex digits, a 64-bit value; this role alone gives 05.
        assertEquals("0000000000000005", builder().resetExtra(RestExtra.CENTER_CONTROL_AND_SUB_DEV).build().getExtra());
        // bit8 gateway, bit10 from GATEWAY_SUB_DEV_BINDING, bit13 low power
        assertEquals("0000000000002500", builder().resetExtra(RestExtra.GATEWAY_SUB_DEV_BINDING).lowPower(true).build().getExtra());
        // bit1, bit6 and bit7
        assertEquals("00000000000000C2", builder().autoGenerateCode(true).udpEncrypt(true).variableLength(true).build().getExtra());
        // With no flag or role set, extra is null rather than zeros.
        assertNull(builder().build().getExtra());
    }

    @Test
    void encodeParamsSortsKeysAndDropsNulls() {
        // Keys come out in alphabetical order; gw_did stays with an empty value, is_reset is 0 and
        // the type falls back to normal.
        assertEquals("gw_did=&is_reset=0&mac=m1&passcode=pc&type=normal", builder().build().encodeParams());
        // With reset set, is_reset becomes 1; mesh_id shows the MAC's value although meshId was
        // never set.
        assertEquals("gw_did=g1&is_reset=1&mac=m1&mesh_id=m1&passcode=pc&type=sub_dev",
                builder().reset(true).gatewayDid("g1").registrationType(DeviceRegistrationDTO.RegistrationType.SUB_DEV)
                        .build().encodeParams());
    }

    @Test
    void blankMacIsRejected() {
        // A MAC of only whitespace counts as blank.
        assertThrows(IllegalArgumentException.class, () -> builder().mac(" ").build());
    }
}
