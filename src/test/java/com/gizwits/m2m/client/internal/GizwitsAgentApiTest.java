/*
 * Exercises GizwitsAgentApi registration, provisioning and OTA checks, and SimpleCredentialStore
 * on top of it, against one StandInCloud started for the whole class. That cloud keeps state
 * across tests, so each test registers its own MACs (m1 to m5, g1, c1, c2) and results cannot
 * collide. The cloud's device(did) view lets tests check what a registration recorded.
 */
package com.gizwits.m2m.client.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gizwits.m2m.client.config.DeviceProperty;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.config.SimpleCredentialStore;
import com.gizwits.m2m.client.internal.bean.dto.DeviceOtaCheckDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceProvisionDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO;
import com.gizwits.m2m.client.internal.bean.vo.DeviceOtaCheckVO;
import com.gizwits.m2m.client.internal.bean.vo.DeviceProvisionVO;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInCloud;

class GizwitsAgentApiTest {

    private static StandInCloud cloud;

    private static GizwitsAgentApi api;

    @BeforeAll
    static void start() throws Exception {
        // One product, pk1/ps1, offering firmware 2.1.0 at the given URL, which the OTA test
        // expects back.
        cloud = new StandInCloud(Collections.singletonList(new StandInCloud.Product("pk1", "ps1", "2.1.0", "http://localhost/fw.bin")));
        cloud.start(0, 0);
        api = new GizwitsAgentApi(cloud.apiHost());
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    private static DeviceRegistrationDTO.DeviceRegistrationDTOBuilder registration(String mac) {
        // The passcode is built from the MAC, e.g. pc-m4 for m4, which the OTA check must repeat.
        return DeviceRegistrationDTO.builder().productKey("pk1").productSecret("ps1").mac(mac).passcode("pc-" + mac);
    }

    @Test
    void registrationGivesOneDidPerMacAndSubDevicesCarryTheGateway() {
        String did = api.deviceRegistration(registration("m1").build());

        // Registering the same MAC again returns the same did.
        assertEquals(did, api.deviceRegistration(registration("m1").build()));
        String childDid = api.deviceRegistration(registration("m2").gatewayDid(did)
                .registrationType(DeviceRegistrationDTO.RegistrationType.SUB_DEV).build());
        // A sub device gets its own did and is recorded with the gateway did and type sub_dev.
        assertNotEquals(did, childDid);
        assertEquals(did, cloud.device(childDid).gwDid);
        assertEquals("sub_dev", cloud.device(childDid).type);
    }

    @Test
    void provisionGivesTheMqttServer() {
        String did = api.deviceRegistration(registration("m3").build());

        DeviceProvisionVO vo = api.deviceProvision(DeviceProvisionDTO.builder().productKey("pk1").productSecret("ps1").did(did).build());

        // The provision info points at the cloud's own MQTT broker on localhost.
        assertEquals("localhost", vo.getHost());
        assertEquals(cloud.mqttPort(), vo.getPort());
    }

    @Test
    void credentialStoreRegistersGatewayAndChildren() {
        GatewayDeviceProperty gateway = GatewayDeviceProperty.builder().productKey("pk1").productSecret("ps1").mac("g1").passcode("gp")
                .childDeviceProperties(Arrays.asList(
                        DeviceProperty.builder().productKey("pk1").productSecret("ps1").mac("c1").passcode("cp").build(),
                        DeviceProperty.builder().productKey("unknown").productSecret("ps1").mac("c2").passcode("cp").build()))
                .build();

        // Registration and provisioning run in one call; the dids land in the gateway and child
        // objects.
        DeviceProvisionVO vo = new SimpleCredentialStore(gateway, cloud.apiHost()).provision();

        assertEquals(cloud.mqttPort(), vo.getPort());
        assertTrue(gateway.registered());
        assertEquals(gateway.getDid(), cloud.device(gateway.getChildDeviceProperties().get(0).getDid()).gwDid);
        // The child with product "unknown" fails registration and stays without a did, yet
        // provisioning still returns info.
        assertFalse(gateway.getChildDeviceProperties().get(1).registered());
    }

    @Test
    void otaCheckFindsNewerFirmwareAndReportsErrors() {
        String did = api.deviceRegistration(registration("m4").build());
        // Software 2.0.9 is older than the offered 2.1.0, so an update is expected; otaId comes
        // back through getOtaid.
        DeviceOtaCheckDTO.DeviceOtaCheckDTOBuilder check = DeviceOtaCheckDTO.builder().did(did).productKey("pk1")
                .hardVersion("1.0").softVersion("2.0.9").otaId("ota-7");

        DeviceOtaCheckVO update = api.deviceOtaCheck(check.passcode("pc-m4").build());
        assertTrue(update.success());
        assertEquals("http://localhost/fw.bin", update.getDownloadUrl());
        assertEquals("2.1.0", update.getSoftVersion());
        assertEquals("ota-7", update.getOtaid());

        // The same check with a wrong passcode is answered with error 9004 and a detail message
        // instead of an exception.
        DeviceOtaCheckVO refused = api.deviceOtaCheck(check.passcode("wrong").build());
        assertFalse(refused.success());
        assertEquals(9004, refused.getErrorCode());
        assertEquals("unknown did or wrong passcode", refused.getDetailMessage());
    }

    @Test
    void unknownProductFailsRegistration() {
        // An unknown product surfaces as a RuntimeException, the type SimpleCredentialStore
        // catches.
        assertThrows(RuntimeException.class, () -> api.deviceRegistration(DeviceRegistrationDTO.builder()
                .productKey("nope").productSecret("ps1").mac("m5").passcode("pc").build()));
    }
}
