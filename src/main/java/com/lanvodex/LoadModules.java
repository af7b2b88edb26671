/*
 * Starts the program's modules: the TCP module copies the device record read from the database
 * into the shared TCPMain.devices object and then runs the Netty client on its own thread. The
 * monitor module, when asked to, loads the FFmpeg and OpenCV grabber and recorder classes ahead of
 * use, and only prints any failure.
 */
package com.lanvodex;

import com.lanvodex.Netty.Client.NettyClient;
import com.lanvodex.tcp.TCPMain;
import com.lanvodex.tcp.commands.Device;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.OpenCVFrameGrabber;

public class LoadModules {
    private static final Logger logger = LogManager.getLogger(LoadModules.class);
    public LoadModules() {
    }

    // runs the tcp module
    public static void runTCPModule() throws SQLException, IOException {

        Device newDevice = Device.getDevicesInfoFromDB();
        System.out.println("before pushing to TCP, device = " + newDevice.toString());
        // The UUID, nickname and software version are copied before the client thread starts.
        TCPMain.devices.setDeviceUUID(newDevice.getDeviceUUID());
        TCPMain.devices.setDeviceNickName(newDevice.getDeviceNickName());
        TCPMain.devices.setDeviceSoftwareVersion(newDevice.getDeviceSoftwareVersion());
        // The client runs on a new thread, so this method returns right after starting it.
        new Thread(NettyClient.getNettyClient()).start();
        logger.info("TCP module is running now!");
    }
    // runs the monitor module
    public static void runMonitorModule(Boolean runMe) {
        if(runMe){
            try {
                // Any exception from these loads is caught below and only printed, so startup goes
                // on.
                FFmpegFrameGrabber.tryLoad();
                FFmpegFrameRecorder.tryLoad();
                OpenCVFrameGrabber.tryLoad();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
