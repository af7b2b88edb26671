/*
 * Names command and status strings as constants, each equal to its own identifier. They cover
 * print job start, stop, pause and unpause; start and stop pairs for camera streaming, recording
 * and timelapse; a snapshot; interval-based and layer-based camera modes; and a printer heating
 * substatus. Referring to these constants instead of literals keeps every comparison on one
 * spelling.
 */
package com.lanvodex.Netty;

public class Constant {

    public static final String CONTROL_PRINT_JOB_START = "CONTROL_PRINT_JOB_START";
    public static final String CONTROL_PRINT_JOB_STOP = "CONTROL_PRINT_JOB_STOP";
    public static final String CONTROL_PRINT_JOB_PAUSE = "CONTROL_PRINT_JOB_PAUSE";
    public static final String CONTROL_PRINT_JOB_UNPAUSE = "CONTROL_PRINT_JOB_UNPAUSE";

    public static final String CONTROL_CAMERA_START_STREAM = "CONTROL_CAMERA_START_STREAM";
    public static final String CONTROL_CAMERA_STOP_STREAM = "CONTROL_CAMERA_STOP_STREAM";

    public static final String CONTROL_CAMERA_START_RECORD = "CONTROL_CAMERA_START_RECORD";
    public static final String CONTROL_CAMERA_STOP_RECORD = "CONTROL_CAMERA_STOP_RECORD";

    public static final String CONTROL_CAMERA_START_TIMELAPSE = "CONTROL_CAMERA_START_TIMELAPSE";
    public static final String CONTROL_CAMERA_STOP_TIMELAPSE = "CONTROL_CAMERA_STOP_TIMELAPSE";

    public static final String CONTROL_CAMERA_SNAPSHOT = "CONTROL_CAMERA_SNAPSHOT";

    public static final String CONTROL_CAMERA_INTERVAL_BASED = "CONTROL_CAMERA_INTERVAL_BASED";
    public static final String CONTROL_CAMERA_LAYER_BASED = "CONTROL_CAMERA_LAYER_BASED";


    // printer-related
    public static final String PRINTER_SUBSTATUS_HEATING = "PRINTER_SUBSTATUS_HEATING";

}
