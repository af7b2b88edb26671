package com.lanvodex.Netty.Message.Information;

import lombok.Getter;
import lombok.Setter;

/**
 * This device as reported in INFO_DEVICE.
 */
@Getter
@Setter
public class InfoDevice {
    /**
     * Every field is a string and stays null until its setter is called.
     */
    private String deviceUUID;
    private String deviceStatus;
    private String deviceNickName;
    private String deviceSoftwareVersion;
}
