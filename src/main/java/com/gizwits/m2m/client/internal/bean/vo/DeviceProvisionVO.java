/*
 * Holds the host and ports returned by device provisioning, keeping the ports as the strings
 * received and parsing them when read.
 */
package com.gizwits.m2m.client.internal.bean.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 设备分配VO
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceProvisionVO {
    private String host;
    private String port;
    @JsonProperty("log_host")
    private String logHost;
    @JsonProperty("log_port")
    private String logPort;

    /**
     * Replaces the Lombok getter; parseInt turns "1883" into 1883 and throws NumberFormatException
     * when the port is missing or not numeric.
     */
    public Integer getPort(){
        return Integer.parseInt(this.port);
    }

    public Integer getLogPort(){
        return Integer.parseInt(this.logPort);
    }
}
