/*
 * Starts the Python web stub as a child process on an OS-chosen port and waits until it accepts
 * connections. url builds addresses on that port, and useForEvents rewrites static Config
 * endpoints. posts reads back the JSON records the stub writes to a temp folder, and stop ends the
 * process.
 */
package com.lanvodex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * stubs/cloud_http.py on a free port, serving stubs/cloud_files and recording posts in a
 * temporary folder.
 */
public class WebStandIn {
    public final int port;
    public final Path posts;
    private final Process process;

    public WebStandIn() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the stub
        // can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        posts = Files.createTempDirectory("posts");
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/cloud_http.py", String.valueOf(port), "stubs/cloud_files")
                .redirectErrorStream(true).redirectOutput(posts.resolve("web.log").toFile());
        builder.environment().put("STUBS_POSTS", posts.toString());
        process = builder.start();
        // Polls up to 50 times at 100 ms, about five seconds; if the port never opens, the loop
        // just ends and the constructor returns.
        for (int i = 0; i < 50; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    public String url(String path) {
        return "http://localhost:" + port + path;
    }

    /**
     * Points the snapshot, the relayer and the upload addresses at this stand-in.
     */
    public void useForEvents() {
        Config.streamingServer = url("/snapshot.jpg");
        Config.relayerEndpoint = url("/relayer/event");
        Config.s3UploadFileAPI = url("/upload");
    }

    /**
     * The posts recorded so far, in order.
     */
    public List<JsonObject> posts() throws Exception {
        List<JsonObject> records = new ArrayList<>();
        try (Stream<Path> files = Files.list(posts)) {
            // Order is the lexical order of the .json file names; web.log in the same folder is
            // skipped by the suffix filter.
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toArray(Path[]::new)) {
                records.add(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
            }
        }
        return records;
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
