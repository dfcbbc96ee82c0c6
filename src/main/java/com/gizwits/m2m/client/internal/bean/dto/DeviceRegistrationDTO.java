/*
 * Builds the JSON body of a device registration request and exposes its fields for Jackson. The
 * nested builder only collects values; build() passes them to the private constructor, which
 * checks that the product key, secret, mac and passcode are not blank, turns the reset flag into 1
 * or 0, defaults the type to NORMAL and the gateway DID to an empty string, and fills the mesh ID.
 * When any flag or a RestExtra is given, parseExtra packs them into a 64-bit field and stores it
 * as hex in extra; otherwise extra stays null.
 */
package com.gizwits.m2m.client.internal.bean.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.gizwits.m2m.client.config.RestExtra;
import com.gizwits.m2m.client.utils.EncryptUtil;
import com.gizwits.m2m.client.utils.GLog;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 设备注册DTO
 */
public class DeviceRegistrationDTO extends AbstractAgentRequestDTO {

    /**
     * 是否需要恢复出厂设置，值为1/0，1表示需恢复出厂设置，0表示不恢复
     */
    @JsonProperty("is_reset")
    private Integer reset;

    /**
     * 设备注册类型，值可以为normal,center_control,sub_dev
     */
    @JsonProperty("type")
    private RegistrationType registrationType;

    /**
     * 设备MAC地址，大小写均可，如”00:00:5E:00:53:12”
     */
    private String mac;

    /**
     * 设备密码，动态密码
     */
    private String passcode;

    /**
     * 网关 DID
     */
    @JsonProperty("gw_did")
    private String gatewayDid;

    /**
     * Mesh 外部唯一标识ID
     */
    @JsonProperty("mesh_id")
    private String meshId;

    /**
     * 设备扩展信息
     */
    @JsonProperty("extra")
    private String extra;

    /**
     * @param reset 是否需要恢复出厂设置
     * @param mac 设备MAC地址，大小写均可，如”00:00:5E:00:53:12”
     * @param passcode 设备密码，动态密码
     * @param productKey 产品Key
     * @param productSecret 产品秘钥
     * @param lowPower 是否为低功耗设备
     * @param gatewayDid 网关DID
     * @param meshId Mesh 外部唯一标识ID，仅在网关DID不为空时使用，为空时默认取mac
     * @param registrationType 设备注册类型：normal普通设备，center_control中控设备，sub_dev子设备，为空时默认normal
     * @param udpEncrypt udp加密|0-明文传输| 1-加密传输
     * @param variableLength 变长协议| 0-定长协议| 1-变长协议
     * @param autoGenerateCode 是否由网关自动生成身份因子
     * @param resetExtra   restModel and deviceFlag
     */
    private DeviceRegistrationDTO(
            boolean reset,
            boolean variableLength,
            boolean udpEncrypt,
            boolean lowPower,
            boolean autoGenerateCode,
            RegistrationType registrationType,
            @NonNull String mac,
            @NonNull String passcode,
            @NonNull String productKey,
            @NonNull String productSecret,
            String meshId,
            String gatewayDid,
            RestExtra resetExtra
    ) {
        // Key and secret go to the parent first; the blank checks follow, so a blank key or secret
        // fails with IllegalArgumentException before any field of this class is set.
        super(productKey, productSecret);
        Preconditions.checkArgument(StringUtils.isNotBlank(productKey),"the product key can not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(productSecret),"the product secret can not be blank");

        // Sent as is_reset, so the boolean becomes the integer 1 or 0 rather than true/false.
        this.reset = reset ? 1 : 0;
        this.registrationType = ObjectUtils.defaultIfNull(registrationType, RegistrationType.NORMAL);
        this.mac = mac;
        this.passcode = passcode;
        // A null gateway DID becomes an empty string, so gatewayDid is not null after construction
        // and the mesh ID rule below can test it with isBlank.
        this.gatewayDid = StringUtils.defaultString(gatewayDid);

        // extra is only computed when something would set a bit; with every flag false and no
        // RestExtra, parseExtra is skipped and extra stays null.
        if (Objects.nonNull(resetExtra) || variableLength || udpEncrypt || lowPower || autoGenerateCode) {//生成扩展信息
            parseExtra(resetExtra,variableLength,udpEncrypt,lowPower,autoGenerateCode);
        }

        // The mesh ID is only sent for devices behind a gateway: with gatewayDid "" it is null
        // whatever was passed; with gatewayDid "gw1" and a blank meshId it falls back to the mac.
        this.meshId = StringUtils.isBlank(this.gatewayDid) ? null : StringUtils.defaultIfBlank(meshId, mac);
        // mac and passcode are checked after parseExtra, so a blank value still runs the bit
        // packing and its log line before the IllegalArgumentException is thrown.
        Preconditions.checkArgument(StringUtils.isNotBlank(this.mac), "the mac can not be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(this.passcode), "the passcode can not be blank");
    }

    //按位组装64位扩展信息（bit0在最低位），转成8个字节后以十六进制保存
    private void parseExtra(RestExtra restExtra, boolean variableLength,boolean udpEncrypt , boolean lowPower,boolean autoGenerateCode) {
        // Each bit is a one-character string, listed from bit0 upward; together they must total
        // exactly 64 characters (1+1+4+1+1+1+4+1+50) so the split below yields exactly eight full
        // bytes for the 8-byte array.
        String bit0="0";
        String bit1=autoGenerateCode?"1":"0";
        String bit2_5="0000";
        String bit6=udpEncrypt? "1":"0";
        String bit7=variableLength?"1":"0";
        String bit8="0";
        String bit9_12="0000";
        String bit13=lowPower?"1":"0";
        String bit14_63="00000000000000000000000000000000000000000000000000";

        // The first switch sets the category bit, bit0 for the center-control kinds and bit8 for
        // the gateway kinds; the second writes the 4-bit subtype within that category. A value not
        // listed in a switch leaves its bits at zero.
        if (Objects.nonNull(restExtra)) {
            switch (restExtra) {
                case CENTER_CONTROL:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_AND_SUB_DEV:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_AND_SUB_DEV_BINDING:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_SUB_DEV:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_SUB_DEV_BINDING:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_PART_SUB_DEV:
                    bit0 = "1";
                    break;
                case CENTER_CONTROL_PART_SUB_DEV_BINDING:
                    bit0 = "1";
                    break;
                case GATEWAY_BINDING:
                    bit8 = "1";
                    break;
                case GATEWAY_AND_SUB_DEV_BINDING:
                    bit8 = "1";
                    break;
                case GATEWAY_SUB_DEV_BINDING:
                    bit8 = "1";
                    break;
                default:
                    break;
            }
            switch (restExtra) {
                case CENTER_CONTROL:
                    // Subtype literals are written most significant bit first and reversed so
                    // their lowest bit lands on bit2 (or bit9 for the gateway kinds); e.g. "0001"
                    // becomes "1000", setting bit2 alone, which is subtype 1.
                    bit2_5 = StringUtils.reverse("0000");
                    break;
                case CENTER_CONTROL_AND_SUB_DEV:
                    bit2_5 = StringUtils.reverse("0001");
                    break;
                case CENTER_CONTROL_AND_SUB_DEV_BINDING:
                    bit2_5 = StringUtils.reverse("0010");
                    break;
                case CENTER_CONTROL_SUB_DEV:
                    bit2_5 = StringUtils.reverse("0100");
                    break;
                case CENTER_CONTROL_SUB_DEV_BINDING:
                    bit2_5 = StringUtils.reverse("0101");
                    break;
                case CENTER_CONTROL_PART_SUB_DEV:
                    bit2_5 = StringUtils.reverse("0110");
                    break;
                case CENTER_CONTROL_PART_SUB_DEV_BINDING:
                    bit2_5 = StringUtils.reverse("0111");
                    break;
                case GATEWAY_BINDING:
                    bit9_12 = StringUtils.reverse("0000");
                    break;
                case GATEWAY_AND_SUB_DEV_BINDING:
                    bit9_12 = StringUtils.reverse("0001");
                    break;
                case GATEWAY_SUB_DEV_BINDING:
                    bit9_12 = StringUtils.reverse("0010");
                    break;
                default:
                    break;
            }
        }
        // Worked example, CENTER_CONTROL_AND_SUB_DEV with only udpEncrypt: the string starts
        // "10100010" (bit0, bit2 and bit6 set) and is followed by 56 zeros.
        String originBitData = bit0 + bit1 + bit2_5 + bit6 + bit7 + bit8 +bit9_12 +bit13 +bit14_63;
        // Reversing puts bit63 first and bit0 last, so the string reads as one big-endian binary
        // number; the example becomes 56 zeros followed by "01000101".
        originBitData=StringUtils.reverse(originBitData);
        // Cut into eight 8-character chunks; chunk 0 holds bits 63 to 56 and chunk 7 holds bits 7
        // to 0.
        String[] listStr = getListStr(originBitData, 8);
        byte[] temp=new byte[8];
        for (int k = 0; k < listStr.length; k++) {
            // Parsed as a short because a chunk can reach 255, beyond the signed byte range; the
            // cast then wraps, e.g. "11111111" gives 255 and then byte -1. The example's last
            // chunk gives 69, so temp is [0,0,0,0,0,0,0,69].
            temp[k]= (byte) Short.parseShort(listStr[k], 2);
        }
        // The eight bytes are hex-encoded by EncryptUtil.byte2hex in the same big-endian order, so
        // bit0 ends up in the last byte.
        this.extra= EncryptUtil.byte2hex(temp);
        // Logs the bit string, the hex and the byte values side by side, so the bit layout can be
        // checked against the output.
        GLog.i(String.format("originBitData:%s,extra:%s,bytes:%s",originBitData,this.extra,Arrays.toString(temp)));
    }
    //bitNum:一个字节8位
    private String[] getListStr(String str, int bitNum) {
        // Cuts str into consecutive pieces of bitNum characters; a shorter remainder becomes its
        // own last piece, e.g. 10 characters with bitNum 8 give pieces of 8 and 2. An empty string
        // yields an empty array.
        List<String> listStr = new ArrayList<>();
        int strLen = str.length();
        for (int i = 0, j = bitNum; i < strLen; i = j, j = j + bitNum) {
            String temp = "";
            if (j >= strLen)
                temp = str.substring(i, strLen);
            else
                temp = str.substring(i, j);
            listStr.add(temp);
        }
        return listStr.toArray(new String[]{});
    }


    /**
     * The only way to create an instance, since the constructor is private; all defaults and
     * checks run when build() is called.
     */
    public static DeviceRegistrationDTOBuilder builder() {
        return new DeviceRegistrationDTOBuilder();
    }

    public Integer getReset() {
        return this.reset;
    }

    public RegistrationType getRegistrationType() {
        return this.registrationType;
    }

    public String getMac() {
        return this.mac;
    }

    public String getPasscode() {
        return this.passcode;
    }

    public String getGatewayDid() {
        return this.gatewayDid;
    }

    public String getMeshId() {
        return this.meshId;
    }

    public String getExtra() {
        return this.extra;
    }

    /**
     * Setters write the fields directly, with none of the constructor's defaults or checks, so
     * values such as setReset(null) or setMac("") are kept as given.
     */
    @JsonProperty("is_reset")
    public void setReset(Integer reset) {
        this.reset = reset;
    }

    @JsonProperty("type")
    public void setRegistrationType(RegistrationType registrationType) {
        this.registrationType = registrationType;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    @JsonProperty("gw_did")
    public void setGatewayDid(String gatewayDid) {
        this.gatewayDid = gatewayDid;
    }

    @JsonProperty("mesh_id")
    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    @JsonProperty("extra")
    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        return "DeviceRegistrationDTO(reset=" + this.getReset() + ", registrationType=" + this.getRegistrationType() + ", mac=" + this.getMac() + ", passcode=" + this.getPasscode() + ", gatewayDid=" + this.getGatewayDid() + ", meshId=" + this.getMeshId() + ", extra=" + this.getExtra() + ")";
    }

    /**
     * Holds raw inputs until build(); the boolean flags start false and the other fields null, and
     * the null ones are left for the constructor to default or reject.
     */
    public static class DeviceRegistrationDTOBuilder {
        private boolean reset;
        private boolean variableLength;
        private boolean udpEncrypt;
        private boolean lowPower;
        private boolean autoGenerateCode;
        private RegistrationType registrationType;
        private String mac;
        private String passcode;
        private String productKey;
        private String productSecret;
        private String meshId;
        private String gatewayDid;
        private RestExtra resetExtra;

        DeviceRegistrationDTOBuilder() {
        }

        public DeviceRegistrationDTOBuilder reset(boolean reset) {
            this.reset = reset;
            return this;
        }

        public DeviceRegistrationDTOBuilder variableLength(boolean variableLength) {
            this.variableLength = variableLength;
            return this;
        }

        public DeviceRegistrationDTOBuilder udpEncrypt(boolean udpEncrypt) {
            this.udpEncrypt = udpEncrypt;
            return this;
        }

        public DeviceRegistrationDTOBuilder lowPower(boolean lowPower) {
            this.lowPower = lowPower;
            return this;
        }

        public DeviceRegistrationDTOBuilder autoGenerateCode(boolean autoGenerateCode) {
            this.autoGenerateCode = autoGenerateCode;
            return this;
        }

        public DeviceRegistrationDTOBuilder registrationType(RegistrationType registrationType) {
            this.registrationType = registrationType;
            return this;
        }

        /**
         * Rejects null at once with NullPointerException; a blank mac is accepted here and only
         * fails in build().
         */
        public DeviceRegistrationDTOBuilder mac(@NonNull String mac) {
            if (mac == null) {
                throw new NullPointerException("mac is marked non-null but is null");
            } else {
                this.mac = mac;
                return this;
            }
        }

        public DeviceRegistrationDTOBuilder passcode(@NonNull String passcode) {
            if (passcode == null) {
                throw new NullPointerException("passcode is marked non-null but is null");
            } else {
                this.passcode = passcode;
                return this;
            }
        }

        public DeviceRegistrationDTOBuilder productKey(@NonNull String productKey) {
            if (productKey == null) {
                throw new NullPointerException("productKey is marked non-null but is null");
            } else {
                this.productKey = productKey;
                return this;
            }
        }

        public DeviceRegistrationDTOBuilder productSecret(@NonNull String productSecret) {
            if (productSecret == null) {
                throw new NullPointerException("productSecret is marked non-null but is null");
            } else {
                this.productSecret = productSecret;
                return this;
            }
        }

        public DeviceRegistrationDTOBuilder meshId(String meshId) {
            this.meshId = meshId;
            return this;
        }

        public DeviceRegistrationDTOBuilder gatewayDid(String gatewayDid) {
            this.gatewayDid = gatewayDid;
            return this;
        }

        public DeviceRegistrationDTOBuilder resetExtra(RestExtra resetExtra) {
            this.resetExtra = resetExtra;
            return this;
        }
        /**
         * Each call creates a new DTO from the current values, so one builder can produce several
         * registrations. The argument order must match the constructor, which takes the five
         * booleans first; swapping two of them would still compile.
         */
        public DeviceRegistrationDTO build() {
            return new DeviceRegistrationDTO(reset, variableLength, udpEncrypt, lowPower, autoGenerateCode,registrationType, mac, passcode, productKey, productSecret, meshId, gatewayDid,resetExtra);
        }

        public String toString() {
            return "DeviceRegistrationDTO.DeviceRegistrationDTOBuilder(reset=" + this.reset + ", variableLength=" + this.variableLength + ", udpEncrypt=" + this.udpEncrypt + ", lowPower=" + this.lowPower + ", autoGenerateCode=" + this.autoGenerateCode + ", registrationType=" + this.registrationType + ", mac=" + this.mac + ", passcode=" + this.passcode + ", productKey=" + this.productKey + ", productSecret=" + this.productSecret + ", meshId=" + this.meshId + ", gatewayDid=" + this.gatewayDid + ", resetExtra=" + this.resetExtra + ")";
        }
    }


    /**
     * 设备注册类型
     */
    public enum RegistrationType {

        /**
         * 普通设备
         */
        @JsonProperty("normal")
        NORMAL("normal"),
        /**
         * 作为中控设备注册
         */
        @JsonProperty("center_control")
        CENTER_CONTROL("center_control"),
        /**
         * 作为子设备注册
         */
        @JsonProperty("sub_dev")
        SUB_DEV("sub_dev"),
        ;

        private final String value;

        RegistrationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
