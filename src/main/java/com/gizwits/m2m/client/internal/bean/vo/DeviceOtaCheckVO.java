/*
 * Holds the JSON answer to an OTA upgrade check: the download link, the newest firmware version
 * and the upgrade ID, or the error fields; unknown JSON fields are skipped.
 */
package com.gizwits.m2m.client.internal.bean.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * OTA升级检查VO
 * <p>业务处理结果体现在响应体中，通过{@link #success()}根据错误信息是否为空来判断是否成功
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceOtaCheckVO {

    /**
     * 升级文件的下载链接
     */
    @JsonProperty("download_url")
    private String downloadUrl;

    /**
     * 设备最新的固件版本
     **/
    @JsonProperty("soft_ver")
    private String softVersion;

    /**
     * OTA升级主键ID
     */
    @JsonProperty("otaid")
    private String otaid;

    /**
     * 错误信息
     */
    @JsonProperty("error_message")
    private String errorMessage;

    /**
     * 错误码
     */
    @JsonProperty("error_code")
    private Integer errorCode;

    /**
     * 错误详情
     */
    @JsonProperty("detail_message")
    private String detailMessage;


    /**
     * Success is decided by errorMessage alone: null, empty or whitespace means success even if
     * errorCode is set, so a response with only error_code still counts as successful.
     */
    public boolean success() {
        return StringUtils.isBlank(errorMessage);
    }
}
