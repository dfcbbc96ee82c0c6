/*
 * Calls the device HTTP agent over HTTPS to register a device, look up its provision data and
 * check for OTA updates, building each URL from the configured host. Registration and provision
 * responses are hex-encrypted with the product secret. They go through decryptResp, which decrypts
 * the body and hands the text to decodeResp to split it into key=value pairs. OTA success
 * responses skip decryption and are decoded directly. IOExceptions are rethrown as
 * RuntimeException, and provision and OTA results become VOs by writing the decoded map to JSON
 * and reading it back.
 */
package com.gizwits.m2m.client.internal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gizwits.m2m.client.internal.bean.dto.DeviceOtaCheckDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceProvisionDTO;
import com.gizwits.m2m.client.internal.bean.dto.DeviceRegistrationDTO;
import com.gizwits.m2m.client.internal.bean.vo.DeviceOtaCheckVO;
import com.gizwits.m2m.client.internal.bean.vo.DeviceProvisionVO;
import com.gizwits.m2m.client.utils.EncryptUtil;
import com.gizwits.m2m.client.utils.GLog;
import com.gizwits.m2m.client.utils.SimpleHttpUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class GizwitsAgentApi {

    private static final ObjectMapper mapper = new ObjectMapper();

    private final String apiHost;

    public GizwitsAgentApi(String apiHost) {
        // A null or blank host falls back to api.gizwits.com.
        this.apiHost = StringUtils.defaultIfBlank(apiHost, "api.gizwits.com");
    }

    public GizwitsAgentApi() {
        this(null);
    }

    /**
     * 主设备注册
     *
     * @param param
     * @return
     */
    public String deviceRegistration(DeviceRegistrationDTO param) {
        String url = String.format("https://%s/dev/%s/device", apiHost, param.getProductKey());
        // The data form field carries the encrypted, key-sorted parameter string from
        // encryptParams.
        String bodyString = "data=" + param.encryptParams();

        try {
            SimpleHttpUtil.Response resp = SimpleHttpUtil.doRetryPost(url, bodyString);

            if (resp.httpFailure()) {
                throw new RuntimeException("Registered device failure " + param.getMac());
            }

            Map<String, Object> map = decryptResp(resp.getBody(), param.getProductSecret());

            // A blank response body decrypts to an empty map, so it also fails here.
            if (!map.containsKey("did")) {
                throw new RuntimeException("Registered device failure " + param.getMac());
            }

            // decodeResp stores every value as a String, so this cast holds.
            return (String) map.get("did");

        } catch (IOException e) {
            throw new RuntimeException("Registered device failure " + param.getMac());
        }

    }

    /**
     * 设备 provision 信息获取
     *
     * @param param
     * @return
     */
    public DeviceProvisionVO deviceProvision(DeviceProvisionDTO param) {

        // The did itself is encrypted with the product secret before it goes into the query
        // string.
        String url = String.format("https://%s/dev/%s/device?did=%s",
                apiHost,
                param.getProductKey(),
                param.encrypt(param.getDid()));

        try {
            SimpleHttpUtil.Response resp = SimpleHttpUtil.doRetryGet(url);

            if (resp.httpFailure()) {
                throw new RuntimeException("Get device provision failure " + param.getDid());
            }

            Map<String, Object> map = decryptResp(resp.getBody(), param.getProductSecret());

            // The round trip through JSON maps the string-valued entries onto DeviceProvisionVO
            // fields.
            return mapper.readValue(mapper.writeValueAsString(map), DeviceProvisionVO.class);

        } catch (IOException e) {
            throw new RuntimeException("Get device provision failure " + param.getDid());
        }

    }

    public DeviceOtaCheckVO deviceOtaCheck(DeviceOtaCheckDTO param) {

        String url = String.format("https://%s/dev/ota/v4.1/update_and_check/%s", apiHost, param.getDid());
        String bodyString = param.encodeParams();

        try {
            SimpleHttpUtil.Response resp = SimpleHttpUtil.doRetryPost(url, bodyString);

            // On HTTP success the body is read as plain key=value text; on failure the body is
            // parsed as JSON directly.
            if (resp.httpSuccess()) {
                return mapper.readValue(mapper.writeValueAsString(decodeResp(resp.getBody())), DeviceOtaCheckVO.class);
            } else {
                return mapper.readValue(resp.getBody(), DeviceOtaCheckVO.class);
            }

        } catch (IOException e) {
            throw new RuntimeException("Check OTA failure " + param.getDid());
        }
    }

    static Map<String, Object> decryptResp(String respStr, String productSecret) {
        // Blank input gives an empty map rather than an error.
        if (StringUtils.isBlank(respStr)) {
            return Collections.emptyMap();
        }

        String respSourceStr = EncryptUtil.decryptHex(respStr, productSecret);

        // Non-blank input that decrypts to blank text is rejected with IllegalArgumentException,
        // which is not an IOException and so is not caught by the callers' catch blocks.
        if (StringUtils.isBlank(respSourceStr)) {
            throw new IllegalArgumentException("解析结果字符串为空, 解密失败");
        }

        GLog.i(String.format("result:%s", respSourceStr));

        return decodeResp(respSourceStr);
    }

    private static Map<String, Object> decodeResp(String respSourceStr) {
        Map<String, Object> map = new HashMap<>();

        // For example, did=abc&passcode=xyz gives {did=abc, passcode=xyz}, and a repeated key
        // keeps its last value. StringUtils.split drops empty pieces, so a&&b reads like a&b, but
        // key= or a=b=c does not split into exactly two parts and throws.
        Stream.of(StringUtils.split(respSourceStr, "&")).forEach(keyValStr -> {
            String[] entry = StringUtils.split(keyValStr, "=");
            if (entry.length == 2) {
                map.put(entry[0], entry[1]);

            } else {
                throw new IllegalArgumentException("解密失败");
            }
        });
        return map;
    }

}
