/*
 * Runs a gateway client end to end. It builds a config and a gateway property with two children,
 * hands both to NettyM2mClient and blocks until the connection attempt completes. It then
 * publishes one gateway report, one child attribute report and one child offline report. The
 * gateway and child property objects start without a did, so connect fills the dids in on these
 * same objects, which is why the did can be read from gateway once the connect future completes.
 */
import com.gizwits.m2m.client.ConnectResult;
import com.gizwits.m2m.client.NettyM2mClient;
import com.gizwits.m2m.client.config.DeviceProperty;
import com.gizwits.m2m.client.config.GatewayDeviceProperty;
import com.gizwits.m2m.client.config.M2mClientConfig;
import com.gizwits.m2m.client.protocol.impl.ChildDeviceAttrReportPayload;
import com.gizwits.m2m.client.protocol.impl.ChildDeviceOnlineStatusReportPayload;
import com.gizwits.m2m.client.protocol.impl.DeviceAttrsReportPayload;
import com.gizwits.m2m.client.utils.EncryptUtil;

import java.util.Arrays;
import java.util.Collections;

/**
 * The README example: a gateway with two child devices connects through the agent API at
 * args[0] (default localhost:8443), sends three reports and prints what arrives on app2dev.
 */
public class GatewayExample {

    private static final String PRODUCT_KEY = "demo-product-key";

    private static final String PRODUCT_SECRET = "demo-product-secret";

    public static void main(String[] args) throws Exception {
        M2mClientConfig config = new M2mClientConfig();
        // Takes host[:port] without a scheme; any first argument replaces the default.
        config.setApiHost(args.length > 0 ? args[0] : "localhost:8443");

        GatewayDeviceProperty gateway = GatewayDeviceProperty.builder()
                .productKey(PRODUCT_KEY).productSecret(PRODUCT_SECRET).mac("A0B1C2D3E4F5").passcode("gateway-passcode")
                .childDeviceProperties(Arrays.asList(child("A0B1C2000001"), child("A0B1C2000002")))
                .build();

        NettyM2mClient client = NettyM2mClient.builder()
                .config(config)
                .gatewayDeviceProperty(gateway)
                .messageHandler((topic, payload) -> System.out.printf("received %s => %s%n", topic, EncryptUtil.byteBuf2hex(payload)))
                .build();

        // get() blocks until the connect future completes; the result carries the MQTT return code
        // for success or refusal alike.
        ConnectResult result = client.connect().get();
        System.out.printf("connected: success=%s, code=%s, did=%s%n", result.isSuccess(), result.getReturnCode(), gateway.getDid());

        client.publish(DeviceAttrsReportPayload.builder().bizHexStr("0101").build());
        // Child data is addressed by the child's id, here the first child's MAC, and carries its
        // own business hex.
        client.publish(ChildDeviceAttrReportPayload.builder()
                .items(Collections.singletonList(ChildDeviceAttrReportPayload.Item.builder()
                        .childDeviceId("A0B1C2000001").childDeviceBizHex("0102").build()))
                .build());
        client.publish(ChildDeviceOnlineStatusReportPayload.builder()
                .online(false).childDeviceIdList(Collections.singletonList("A0B1C2000002")).build());

        // stay up and print what arrives on app2dev/{did}/#
        Thread.currentThread().join();
    }

    /**
     * Children share the gateway's product key and secret here; only the MAC tells them apart.
     */
    private static DeviceProperty child(String mac) {
        return DeviceProperty.builder().productKey(PRODUCT_KEY).productSecret(PRODUCT_SECRET).mac(mac).passcode("child-passcode").build();
    }
}
