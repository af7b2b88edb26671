package com.lanvodex;

import com.lanvodex.database.DatabaseInit;
import com.lanvodex.monitor.AISettingsService;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A user config in a temporary folder, and the program's start on it.
 */
public class TestDevice {
    /**
     * Overwritten by each writeUserConfig, so it always points at the latest folder.
     */
    public static Path folder;

    /**
     * Writes a user config whose folders lie in a new temporary folder; returns its path.
     */
    public static Path writeUserConfig() throws IOException {
        // A new folder on every call, never deleted.
        folder = Files.createTempDirectory("device-test");
        // Only control/logs is made ahead. The other folders are left for the program to make.
        Files.createDirectories(folder.resolve("control/logs"));
        // The path goes into the JSON unescaped, so it must hold no quote or backslash. Folder
        // values end in '/'.
        String config = "{\"logFilePath\": \"" + folder + "/logs/device.log\","
                + " \"distFolderPath\": \"" + folder + "/dist/\","
                + " \"downloadedGcodePath\": \"" + folder + "/gcode/\","
                + " \"streamFolderSavePath\": \"" + folder + "/stream/\","
                + " \"dbFolderPath\": \"" + folder + "/db/\","
                + " \"controlFolderPath\": \"" + folder + "/control/\","
                + " \"debug\": false}";
        return Files.writeString(folder.resolve("user-config.json"), config);
    }

    /**
     * Config, database and AI settings, as Main makes them, without the servers and tasks.
     */
    public static void initStorage() throws Exception {
        // The config is loaded first. The database and AI settings then use its folders.
        new Config(writeUserConfig().toString());
        new DatabaseInit();
        AISettingsService.init();
    }

    /**
     * The whole program through Main.main.
     */
    public static void startMain() throws IOException {
        Main.main(new String[]{writeUserConfig().toString()});
    }

    /**
     * One request to the local HTTP API, e.g. request("POST", "/data/restart").
     */
    public static HttpResponse<String> request(String method, String path) throws Exception {
        // Config.port comes from the config loaded last. With no body, the same call serves GET
        // and POST.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + Config.port + path))
                .method(method, HttpRequest.BodyPublishers.noBody()).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }
}
