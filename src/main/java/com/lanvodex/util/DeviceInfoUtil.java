/*
 * Reads the device's info from DeviceService, turns it into JSON with Gson and posts it to the
 * configured upload API, with the bucket and object key as query parameters; the outcome is only
 * logged.
 */
package com.lanvodex.util;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.Information.InfoDevice;
import com.lanvodex.device.DeviceService;
import com.google.gson.Gson;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Uploads this device's info to the cloud file store at start-up.
 */
public class DeviceInfoUtil {
    private static final Logger logger = LogManager.getLogger(DeviceInfoUtil.class);

    /**
     * POSTs the InfoDevice as JSON to Config.s3UploadFileAPI under the key
     * s3FolderPath + deviceUUID + ".json"; a failure is logged.
     */
    public void sendDeviceInfo() {
        InfoDevice infoDevice = new DeviceService().getInfoDevice();
        // No separator is added: an s3FolderPath of "devices/" and a UUID of "abc" give
        // "devices/abc.json".
        String key = Config.s3FolderPath + infoDevice.getDeviceUUID() + ".json";
        try {
            HttpResponse<String> response = Unirest.post(Config.s3UploadFileAPI)
                    .queryString("bucketName", Config.s3BucketName)
                    .queryString("key", key)
                    .header("Content-Type", "application/json")
                    .body(new Gson().toJson(infoDevice))
                    .asString();
            if (response.isSuccess()) {
                logger.info("Device info uploaded as " + key);
            } else {
                logger.error("Device info upload answered " + response.getStatus());
            }
        } catch (Exception e) {
            logger.error("Could not upload the device info: " + e.getMessage());
        }
    }
}
