package com.lanvodex.monitor;

import com.lanvodex.Config;
import com.lanvodex.Netty.Client.ClientOutboundMessageService;
import com.lanvodex.Netty.Message.Information.InfoCamera;
import com.lanvodex.Netty.Message.MessageBuilder;
import com.lanvodex.Netty.Message.MessageType;
import com.lanvodex.device.DeviceService;
import com.lanvodex.processexecutor.ProcessExecutor;
import com.lanvodex.processexecutor.ProcessExecutorListener;
import com.lanvodex.processexecutor.ProcessManagement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/* Service responsible for managing the lifecycles of Monitors. */
public class CameraService
{
    private static final Logger logger = LogManager.getLogger(CameraService.class);

    private static final String STREAM_ERROR_UUID = "ERROR";

    private static Dao<Monitor, String> monitorsDao;

    /**
     * Initializes the Monitors table.
     *
     * @param connSrc the conn src
     * @throws SQLException the sql exception
     */
    public static void init(ConnectionSource connSrc) throws SQLException
    {
        // Both the DAO and the table must exist before monitorsDao is used, so init has to run
        // first.
        monitorsDao = DaoManager.createDao(connSrc, Monitor.class);
        TableUtils.createTableIfNotExists(connSrc, Monitor.class);
    }

    /**
     * Restart the local camera service
     */
    public static void restartService()
    {
        //Start the restart and wait until it completes before returning.
        String process = "systemctl restart tpcpilocal.service";
        // The listener ignores all output, because only completion matters here.
        ProcessExecutorListener listener = new restartServiceListener();
        ProcessExecutor executor = new ProcessExecutor(process, listener);
        ProcessManagement.startProcess(executor);
        // Blocks the calling thread until systemctl exits.
        executor.waitTillComplete();
    }

    private static class restartServiceListener implements ProcessExecutorListener
    {
        @Override
        public void processOutputLines(String outputLine)
        {
            //nothing to be done
        }

        @Override
        public void processOutputString(String outputStr)
        {
            //nothing to be done
        }

        @Override
        public void processErrorLines(String errorLine)
        {
            //nothing to be done
        }

        @Override
        public void processErrorString(String errorStr)
        {
            //nothing to be done
        }

        @Override
        public void processRunning(AtomicBoolean status)
        {
            //nothing to be done
        }

    }

    /**
     * Function to report the video0 camera of the device.
     * Sends an INFO_CAMERA message with its connection status.
     */
    public static void reportVideoDevices()
    {
        try
        {
            DeviceService deviceService = new DeviceService();
            String deviceUUID = deviceService.getDevice().getDeviceUUID();
            InfoCamera info = new InfoCamera();

            //check if usb camera is present
            String sysDev = Config.linuxSysDev;
            String directoryPath = sysDev + "/video0/";
            File file = new File(directoryPath);
            // Camera presence is judged only by whether a video0 directory exists under
            // Config.linuxSysDev. The device itself is never opened.
            if (file.isDirectory())
            {
                info.setCameraStatus("connected");
            }
            else
            {
                info.setCameraStatus("disconnected");
            }
            // The printer, device, camera and stream UUIDs are all set to the device UUID.
            info.setPrinterUUID(deviceUUID);
            info.setDeviceUUID(deviceUUID);
            info.setCameraUUID(deviceUUID);
            info.setCameraName("video0");
            info.setStreamUUID(deviceUUID);
            info.setCameraType("usb");
            info.setRecording(false);
            info.setTimelapse(false);
            String msg = MessageBuilder.buildTCPMessage(deviceUUID, MessageType.INFO_CAMERA, MessageBuilder.buildInfoCameraMessage(info));
            ClientOutboundMessageService.sendProtobufString(msg);
        }
        catch(Exception e)
        {
            // Any failure, including the device lookup, is only logged, and no message is sent.
            logger.error("Failed to send INFO_CAMERA", e);
        }
    }
}
