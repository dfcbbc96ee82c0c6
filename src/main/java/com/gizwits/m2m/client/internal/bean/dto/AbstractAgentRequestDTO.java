/*
 * Base for agent request beans. Subclasses hold the request fields, and encodeParams turns the
 * object's Jackson view into a key=value string that encryptParams encrypts with the product
 * secret. The product key and secret are left out of serialization by @JsonIgnore unless a
 * subclass exposes them through an annotated getter.
 */
package com.gizwits.m2m.client.internal.bean.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gizwits.m2m.client.utils.EncryptUtil;
import com.gizwits.m2m.client.utils.GLog;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractAgentRequestDTO {

    private static final ObjectMapper mapper = new ObjectMapper();

    @JsonIgnore
    protected final String productKey;
    /**
     * 产品秘钥
     */
    @JsonIgnore
    protected final String productSecret;

    protected AbstractAgentRequestDTO(String productKey, String productSecret) {
        this.productKey = productKey;
        this.productSecret = productSecret;
    }

    public final String encodeParams() {
        // Stays empty if serialization fails, so the result is then an empty string.
        Map<String, Object> map = Collections.emptyMap();

        try {
            map = mapper.readValue(mapper.writeValueAsString(this), new TypeReference<Map<String, Object>>() {
            }
            );
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        // Null values are dropped, and the remaining entries are sorted by key and joined as
        // key=value with &; for example, {b=2, a=1, c=null} gives a=1&b=2.
        String result = map.entrySet().stream()
                .filter(entry -> Objects.nonNull(entry.getValue()) && Objects.nonNull(entry.getValue().toString()))
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));

        // 参数中含有 passcode 等凭据, 只记录参数名
        GLog.i(String.format("register parameter:%s", map.keySet()));

        return result;
    }

    public final String encryptParams() {
        String paramString = encodeParams();

        // A blank parameter string comes back as an empty string instead of being encrypted.
        if (StringUtils.isBlank(paramString)) {
            return "";
        }

        return encrypt(paramString);
    }

    public final String encrypt(String input) {
        // Produces hex text keyed by productSecret; GizwitsAgentApi.decryptResp uses the matching
        // EncryptUtil.decryptHex on responses.
        return EncryptUtil.encryptHex(input, productSecret);
    }

    /**
     * 产品key
     * @return
     */
    public String getProductKey() {
        return this.productKey;
    }

    /**
     * 产品秘钥
     * @return
     */
    public String getProductSecret() {
        return this.productSecret;
    }
}
