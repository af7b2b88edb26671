/*
 * Plain data holder for one camera: its identity, status, owning device, stream, printer, and
 * recording and timelapse flags.
 */
package com.lanvodex.Netty.Message.Information;

import lombok.Getter;
import lombok.Setter;

/**
 * The camera as reported in INFO_CAMERA.
 */
@Getter
@Setter
public class InfoCamera {
    private String cameraUUID;
    private String cameraType;
    private String cameraStatus;
    private String cameraName;
    private String deviceUUID;
    private String streamUUID;
    private String printerUUID;
    private boolean recording;
    private boolean timelapse;
}
