/*
 * Drives NettyM2mClient against a StandInCloud that serves the agent API and an MQTT broker. One
 * client is connected once in @BeforeAll and shared by the first three tests. Those tests check
 * what the broker routed, as lines of topic, a space and uppercase payload hex, or what reached
 * the message handler. The last two tests each start their own StandInCloud, one for a
 * failed-then-retried connect and one for a refused login.
 */
package com.gizwits.m2m.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gizwits.m2m.client.config.DeviceProperty;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.config.M2mClientConfig;
import com.gizwits.m2m.client.internal.GizwitsAgentApi;
import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO;
import com.gizwits.m2m.client.protocol.impl.DeviceAttrsReportPayload;
import com.gizwits.m2m.client.utils.EncryptUtil;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.util.concurrent.Future;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.StandInCloud;

class NettyM2mClientTest {

    /**
     * Static because the message handler lambda of the shared client feeds it for the whole class.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private static StandInCloud cloud;

    private static GatewayDeviceProperty gateway;

    private static NettyM2mClient client;

    private static ConnectResult result;

    private static StandInCloud startCloud() throws Exception {
        // A single product pk1/ps1; every device in these tests uses it.
        StandInCloud standIn = new StandInCloud(Collections.singletonList(new StandInCloud.Product("pk1", "ps1", "1.0", "http://localhost/fw.bin")));
        // The ports are never fixed here; tests read them back through apiHost() and mqttPort().
        standIn.start(0, 0);
        return standIn;
    }

    private static NettyM2mClient client(StandInCloud standIn, GatewayDeviceProperty property) {
        M2mClientConfig config = new M2mClientConfig();
        config.setApiHost(standIn.apiHost());
        // A 1 s reconnection interval lets the retry test finish well inside its 10 s wait.
        config.setReconnectionIntervalSeconds(1);
        return NettyM2mClient.builder().config(config).gatewayDeviceProperty(property)
                .messageHandler((topic, payload) -> received.add(topic + " " + EncryptUtil.byteBuf2hex(payload))).build();
    }

    @BeforeAll
    static void connect() throws Exception {
        cloud = startCloud();
        // No did is set, so connect must register the gateway and child c1 first.
        gateway = GatewayDeviceProperty.builder().productKey("pk1").productSecret("ps1").mac("g1").passcode("gp")
                .childDeviceProperties(Collections.singletonList(
                        DeviceProperty.builder().productKey("pk1").productSecret("ps1").mac("c1").passcode("cp").build()))
                .build();
        client = client(cloud, gateway);
        // The connection result is kept for the first test rather than asserted here.
        result = client.connect().get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    static void stop() {
        cloud.stop();
    }

    private static void awaitRouted(String line) throws InterruptedException {
        // Polls up to 50 times at 100 ms, about 5 s, before the final assertion reports the routed
        // lines.
        for (int i = 0; i < 50 && !cloud.routed().contains(line); i++) {
            Thread.sleep(100);
        }
        assertTrue(cloud.routed().contains(line), () -> line + " not in " + cloud.routed());
    }

    /**
     * online status of the registered child "c1" (6331) on dev2app/{did}
     */
    private static String wakeUpLine() {
        // gateway.getDid() is read at call time, after connect filled it in; 56 is the Actions
        // code for child online status reports.
        return "dev2app/" + gateway.getDid() + " 00000003" + "0E" + "00" + "0093" + "00000000" + "56" + "0001" + "02" + "6331" + "01";
    }

    @Test
    void connectRegistersLogsInAndWakesTheChildren() throws Exception {
        assertTrue(result.isSuccess());
        assertEquals(MqttConnectReturnCode.CONNECTION_ACCEPTED, result.getReturnCode());
        awaitRouted(wakeUpLine());
    }

    @Test
    void reportsReachTheBrokerWithTheirBytes() throws Exception {
        // Expected on the broker with the 14 action code followed by 0A0B, since hex comes out
        // uppercase.
        client.publish(DeviceAttrsReportPayload.builder().bizHexStr("0a0b").build());
        // A raw hex string is sent without any header and arrives as C0FFEE.
        client.publish("c0ffee");

        awaitRouted("dev2app/" + gateway.getDid() + " 000000030A00009300000000140A0B");
        awaitRouted("dev2app/" + gateway.getDid() + " C0FFEE");
    }

    @Test
    void app2devMessagesReachTheHandler() throws Exception {
        // the wake-up publish follows the subscription, so the broker has the subscription once it routed it
        awaitRouted(wakeUpLine());
        String topic = "app2dev/" + gateway.getDid() + "/0";

        // QoS 0 and bytes 1, 2 and 0xff, expected at the handler as 0102FF.
        cloud.broker().internalPublish(MqttMessageBuilders.publish().topicName(topic).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.wrappedBuffer(new byte[]{1, 2, (byte) 0xff})).build(), "test");

        // poll returns null after 5 s with nothing received, which fails the comparison.
        assertEquals(topic + " 0102FF", received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void connectCompletesWhenARetryAfterAFailedFirstAttemptSucceeds() throws Exception {
        StandInCloud standIn = startCloud();
        try {
            // Read before stopping, so the broker restarts on the same port the provision step
            // hands out.
            int mqttPort = standIn.mqttPort();
            standIn.broker().stopServer();
            GatewayDeviceProperty property = GatewayDeviceProperty.builder().productKey("pk1").productSecret("ps1")
                    .mac("g3").passcode("gp").build();

            // provision succeeds, the first TCP connect to the stopped broker is refused at once
            Future<ConnectResult> connecting = client(standIn, property).connect();
            // Gives the first connect attempt time to fail before the broker comes back.
            Thread.sleep(300);
            standIn.startBroker(mqttPort);

            // The future only completes after a later attempt reaches the restarted broker.
            assertTrue(connecting.get(10, TimeUnit.SECONDS).isSuccess());
        } finally {
            standIn.stop();
        }
    }

    @Test
    void wrongPasscodeIsRefused() throws Exception {
        StandInCloud standIn = startCloud();
        try {
            // Registering directly with passcode "right" gives a did up front, so the client skips
            // registration and logs in with the wrong passcode.
            String did = new GizwitsAgentApi(standIn.apiHost()).deviceRegistration(DeviceRegistrationDTO.builder()
                    .productKey("pk1").productSecret("ps1").mac("g2").passcode("right").build());
            GatewayDeviceProperty property = GatewayDeviceProperty.builder().productKey("pk1").productSecret("ps1")
                    .mac("g2").passcode("wrong").did(did).build();

            ConnectResult refused = client(standIn, property).connect().get(10, TimeUnit.SECONDS);

            assertFalse(refused.isSuccess());
            // A refusal still completes the future normally, with isSuccess false and the broker's
            // return code.
            assertEquals(MqttConnectReturnCode.CONNECTION_REFUSED_BAD_USER_NAME_OR_PASSWORD, refused.getReturnCode());
        } finally {
            standIn.stop();
        }
    }
}
