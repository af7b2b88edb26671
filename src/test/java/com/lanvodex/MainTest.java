/*
 * Starts the whole program once on a temporary config and checks that it created its storage and
 * serves the local HTTP API.
 */
package com.lanvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.device.DeviceService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MainTest {

    static String get(String path) throws Exception {
        return TestDevice.request("GET", path).body();
    }

    @Test
    void mainStartsTheDeviceApplication() throws Exception {
        TestDevice.startMain();

        // Main must have created the database and the AI config under the temporary folder set by
        // writeUserConfig.
        assertTrue(Files.exists(TestDevice.folder.resolve("db/device.db")));
        assertTrue(Files.exists(TestDevice.folder.resolve("control/AI_Config.json")));
        assertEquals("Monitor module is running", get("/monitor/test"));
        JsonObject device = JsonParser.parseString(get("/data/device")).getAsJsonObject();
        // The device served over HTTP must carry the UUID stored in the database and the running
        // Config.version.
        assertEquals(new DeviceService().getDeviceUUID(), device.get("deviceUUID").getAsString());
        assertEquals(Config.version, device.get("deviceSoftwareVersion").getAsString());
    }
}
