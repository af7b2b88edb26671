/*
 * Keeps the AI settings in two places: the value set through setAiSettings, which AITrigger reads
 * back with the static AISettings.getAiSettings, and a pretty-printed JSON copy in AI_Config.json
 * under the control folder. init writes defaults built from the device UUID, the relayer endpoint
 * and AITrigger's interval; update writes caller-supplied settings, gives their user ID to
 * AITrigger and lets AITrigger start or stop from the enable flag.
 */
package com.lanvodex.monitor;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.device.DeviceService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class AISettingsService
{
    private static final Logger logger = Logger.getLogger(AISettingsService.class);

    public static void init() throws IOException, SQLException {
        File file = new File(Config.controlFolderPath + "/AI_Config.json");

        DeviceService deviceService = new DeviceService();
        AISettings aiSettings = new AISettings(true, 0.4, 0, AITrigger.TRIGGER_INTERVAL, Config.relayerEndpoint, deviceService.getDevice().getDeviceUUID());
        aiSettings.setAiSettings(aiSettings);
        logger.info("Device UUID: " + deviceService.getDevice().getDeviceUUID());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // FileWriter truncates, so each write replaces the whole file rather than merging into it.
        FileWriter fileWriter = new FileWriter(file);
        logger.info("Creating AI_Config.json file");
        logger.debug(gson.toJson(aiSettings));
        gson.toJson(aiSettings, fileWriter);
        fileWriter.flush();
        fileWriter.close();
    }


    public void update(AISettings aiSettings){
        File file = new File(Config.controlFolderPath + "/AI_Config.json");
        try {
            AISettings settings = new AISettings();
            logger.info("Updating AI_Config.json file");
            FileWriter fileWriter = new FileWriter(file);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(aiSettings, fileWriter);
            logger.debug(gson.toJson(aiSettings));
            settings.setAiSettings(aiSettings);
            fileWriter.flush();
            fileWriter.close();
            // Skipped, like setAiSettings, when the write throws, so the old user ID and settings
            // stay in place.
            AITrigger.aiUserId = aiSettings.getUserID();
        } catch (IOException e){
            logger.error("Error updating AI_Config.json file " + e);
        }
        // Runs even if writing failed, so the trigger still follows the new enable flag.
        AITrigger.update(aiSettings.getAiEnable());
    }

}
