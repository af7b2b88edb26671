package com.lanvodex.Netty.Message.ControlCommand;

import com.lanvodex.Netty.Message.Proto.ControlDeviceProto;

import lombok.Getter;
import lombok.Setter;

/**
 * CONTROL_DEVICE: a request of the print manager and the device's response; the fields after
 * controlType belong to one control type each.
 */
@Getter
@Setter
public class ControlDevice {
    private String requestId;
    private String deviceUUID;
    private String printerUUID;
    private String response;
    private ControlDeviceProto.ControlDevice.ControlType controlType;
    private String command;
    private String nickname;
    private String modelName;
    /**
     * isCustom and baudRate stay strings here. Printer treats only "yes" or "true", in any case,
     * as custom.
     */
    private String isCustom;
    private String baudRate;
    private String port;
}
