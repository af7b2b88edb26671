package com.lanvodex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.device.DeviceService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class MainTest {

    static String get(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + Config.port + path)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void mainStartsTheDeviceApplication() throws Exception {
        TestDevice.startMain();

        assertTrue(Files.exists(TestDevice.folder.resolve("db/device.db")));
        assertTrue(Files.exists(TestDevice.folder.resolve("control/AI_Config.json")));
        assertEquals("Monitor module is running", get("/monitor/test"));
        JsonObject device = JsonParser.parseString(get("/data/device")).getAsJsonObject();
        assertEquals(new DeviceService().getDeviceUUID(), device.get("deviceUUID").getAsString());
        assertEquals(Config.version, device.get("deviceSoftwareVersion").getAsString());
    }
}
