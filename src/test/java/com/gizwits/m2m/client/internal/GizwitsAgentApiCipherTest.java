/*
 * Round-trips encryptHex output through GizwitsAgentApi.decryptResp, which yields a key-value map,
 * and pins its failure behaviour.
 */
package com.gizwits.m2m.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.gizwits.m2m.client.utils.EncryptUtil;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class GizwitsAgentApiCipherTest {

    @Test
    void decryptsWhatEncryptHexMade() {
        String cipherHex = EncryptUtil.encryptHex("did=d1&host=h", "secret");

        assertEquals("d1", GizwitsAgentApi.decryptResp(cipherHex, "secret").get("did"));
        // Lowercase ciphertext decodes to the same map.
        assertEquals("h", GizwitsAgentApi.decryptResp(cipherHex.toLowerCase(), "secret").get("host"));
    }

    @Test
    void wrongSecretFailsDecryption() {
        String cipherHex = EncryptUtil.encryptHex("did=d1", "secret");

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> GizwitsAgentApi.decryptResp(cipherHex, "other"));
        // A wrong secret throws this message, while an empty response gives an empty map.
        assertEquals("解析结果字符串为空, 解密失败", e.getMessage());
        assertEquals(Collections.emptyMap(), GizwitsAgentApi.decryptResp("", "secret"));
    }
}
