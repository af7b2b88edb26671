package com.lanvodex.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.Proto.AISettingsProto;
import com.lanvodex.Netty.Message.Proto.ControlCameraProto;
import com.lanvodex.Netty.Message.Setting.AISettings;
import com.lanvodex.device.DeviceService;
import com.lanvodex.printer.PrintTestSupport;
import com.lanvodex.util.DeviceInfoUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Events of prints on the printer stand-in (/dev/ttyACM5) as the relayer stand-in records them.
 */
class RelayerEventsTest {
    static PrintTestSupport device;
    static String deviceUUID;

    @BeforeAll
    static void start() throws Exception {
        device = new PrintTestSupport("ttyACM5", 0.2);
        deviceUUID = new DeviceService().getDeviceUUID();
        setAiSettings(true, 0);
    }

    @AfterAll
    static void stop() throws Exception {
        device.stop();
    }

    static void send(String type, String content) {
        device.send(type, content);
    }

    static void setAiSettings(boolean enabled, int eventTrigger) {
        // The JSON is built by hand, so values must not contain quotes; it travels in the
        // AISettings message's json field, base64-encoded as the envelope content.
        String json = "{\"aiEnabled\": " + enabled + ", \"eventType\": 0, \"eventTrigger\": " + eventTrigger
                + ", \"aiSensitivity\": 0.5, \"relayerEndpoint\": \"" + device.web.url("/relayer/event")
                + "\", \"deviceID\": \"" + deviceUUID + "\", \"userID\": \"user-1\"}";
        send("SET_AI_SETTINGS", Base64.getEncoder().encodeToString(AISettingsProto.AISettings.newBuilder().setJson(json).build().toByteArray()));
    }

    static void print(String action, String printUUID) {
        // Every print downloads the same sample file under the key relayed.
        device.control(action, printUUID, "relayed");
    }

    static void camera(String action, String trigger) {
        send("CONTROL_CAMERA", Base64.getEncoder().encodeToString(ControlCameraProto.ControlCamera.newBuilder()
                .setAction("CONTROL_CAMERA_" + action).setTrigger("CONTROL_CAMERA_" + trigger).setUserID("user-1").build().toByteArray()));
    }

    static void awaitJob(String printUUID, String status) throws Exception {
        device.awaitJob(printUUID, status, 60);
    }

    /**
     * The event codes posted to the relayer for that print, in order.
     */
    static List<String> events(String printUUID) throws Exception {
        List<String> events = new ArrayList<>();
        messages(printUUID).forEach(message -> events.add(message.get("event").getAsString()));
        return events;
    }

    /**
     * The JSON messages posted to the relayer for that print, in order, each with its event code
     * added; each post is checked for its device, its JSON message and its picture.
     */
    static List<JsonObject> messages(String printUUID) throws Exception {
        long pictureSize = Files.size(Path.of("stubs/cloud_files/snapshot.jpg"));
        List<JsonObject> messages = new ArrayList<>();
        for (JsonObject post : device.web.posts()) {
            if (!post.get("path").getAsString().equals("/relayer/event")) {
                continue;
            }
            // Form fields are indexed by name; a repeated name would keep only the last one.
            Map<String, JsonObject> fields = new HashMap<>();
            post.getAsJsonArray("fields").forEach(f -> fields.put(f.getAsJsonObject().get("name").getAsString(), f.getAsJsonObject()));
            // Posts for other prints are skipped only after parsing, so every relayer post must
            // carry a JSON message with printUUID.
            JsonObject message = JsonParser.parseString(fields.get("message").get("value").getAsString()).getAsJsonObject();
            if (!message.get("printUUID").getAsString().equals(printUUID)) {
                continue;
            }
            assertEquals(deviceUUID, fields.get("deviceUUID").get("value").getAsString());
            assertTrue(message.has("printProgress") && message.has("gcodeLayerCount") && message.has("userId"));
            assertEquals(pictureSize, fields.get("picture").get("size").getAsLong());
            assertEquals("image/jpeg", fields.get("picture").get("type").getAsString());
            // The multipart event field is copied into the message so events can read it as one
            // property.
            message.addProperty("event", fields.get("event").get("value").getAsString());
            messages.add(message);
        }
        return messages;
    }

    static void awaitEvent(String printUUID, String event) throws Exception {
        awaitEventAfter(printUUID, event, 0);
    }

    static void awaitEventAfter(String printUUID, String event, int from) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then asserts so that a failure lists
        // every event seen for the print.
        for (int i = 0; i < 100 && !later(printUUID, from).contains(event); i++) {
            Thread.sleep(100);
        }
        assertTrue(later(printUUID, from).contains(event), event + " not in " + events(printUUID));
    }

    static List<String> later(String printUUID, int from) throws Exception {
        List<String> events = events(printUUID);
        // Math.min keeps an index past the end from throwing: with 3 events and from 5, subList(3,
        // 3) gives an empty list.
        return events.subList(Math.min(from, events.size()), events.size());
    }

    @Test
    void aiEventsFollowThePrint() throws Exception {
        // The trigger is checked both on the live settings object and in AI_Config.json in the
        // control folder.
        assertEquals(1, AISettings.getAiSettings().getEventTrigger());
        assertTrue(Files.readString(Path.of(Config.controlFolderPath + "/AI_Config.json")).contains("\"eventTrigger\": 1"));

        print("START", "print-ai");
        awaitJob("print-ai", "printing");
        // Four seconds of printing before the pause give room for the at least four event 1 posts
        // checked below.
        Thread.sleep(4000);
        print("PAUSE", "print-ai");
        awaitJob("print-ai", "paused");
        print("UNPAUSE", "print-ai");
        awaitJob("print-ai", "finished");

        List<String> events = events("print-ai");
        assertEquals("1", events.get(0));
        assertTrue(events.stream().filter("1"::equals).count() >= 4, events.toString());
        // indexOf returns -1 for a missing code, so this needs both 2 and 3 present, 2 not first,
        // and 2 before the first 3.
        assertTrue(events.indexOf("2") < events.indexOf("3") && events.indexOf("2") > 0, events.toString());
        assertTrue(events.contains("4"), events.toString());
        assertFalse(events.contains("5") || events.contains("44") || events.contains("64"), events.toString());
    }

    @Test
    void switchingAiOffAndOnDuringAPrintThenStop() throws Exception {
        print("START", "print-switch");
        awaitJob("print-switch", "printing");
        awaitEvent("print-switch", "1");

        // Disabling AI must post a 5; after a 2 s settle the count is taken and must not grow over
        // the next 3 s.
        setAiSettings(false, 1);
        awaitEvent("print-switch", "5");
        Thread.sleep(2000);
        int quiet = events("print-switch").size();
        Thread.sleep(3000);
        assertEquals(quiet, events("print-switch").size());

        setAiSettings(true, 1);
        // Only events after index quiet count, so the 1 posted before switching off cannot satisfy
        // these waits.
        awaitEventAfter("print-switch", "0", quiet);
        awaitEventAfter("print-switch", "1", quiet);

        print("STOP", "print-switch");
        awaitJob("print-switch", "stopped");
        List<String> events = events("print-switch");
        assertEquals("5", events.get(events.size() - 1), events.toString());
    }

    @Test
    void settingsThatLackAKeyChangeNothing() throws Exception {
        AISettings current = AISettings.getAiSettings();
        String written = Files.readString(Path.of(Config.controlFolderPath + "/AI_Config.json"));

        // This JSON lacks most keys of the full settings; the device must keep the same settings
        // instance and leave AI_Config.json untouched.
        send("SET_AI_SETTINGS", Base64.getEncoder().encodeToString(AISettingsProto.AISettings.newBuilder()
                .setJson("{\"aiEnabled\": false, \"eventTrigger\": 5}").build().toByteArray()));

        assertSame(current, AISettings.getAiSettings());
        // This holds only if earlier tests left AI on; start and
        // switchingAiOffAndOnDuringAPrintThenStop both leave it enabled.
        assertTrue(AISettings.getAiSettings().getAiEnable());
        assertEquals(written, Files.readString(Path.of(Config.controlFolderPath + "/AI_Config.json")));
    }

    @Test
    void cameraCommandsAndTheEndOfPrintCodes() throws Exception {
        print("START", "print-camera");
        awaitJob("print-camera", "printing");
        camera("START_TIMELAPSE", "INTERVAL_BASED");
        awaitEvent("print-camera", "60");
        awaitEvent("print-camera", "61");
        camera("SNAPSHOT", "");
        camera("START_RECORD", "");
        // An unknown camera action is sent as well; only the first seven codes left after removing
        // 0 and 1 are pinned, so later posts are not checked.
        camera("NO_SUCH_ACTION", "");
        awaitJob("print-camera", "finished");
        List<String> finished = events("print-camera");
        finished.removeIf(e -> e.equals("1") || e.equals("0"));
        assertEquals(List.of("60", "61", "20", "40", "4", "44", "64"), finished.subList(0, 7));

        print("START", "print-camera-stop");
        awaitJob("print-camera-stop", "printing");
        camera("START_TIMELAPSE", "LAYER_BASED");
        camera("STOP_TIMELAPSE", "");
        camera("STOP_RECORD", "");
        print("STOP", "print-camera-stop");
        awaitJob("print-camera-stop", "stopped");
        List<String> stopped = events("print-camera-stop");
        stopped.removeIf(e -> e.equals("1") || e.equals("0"));
        assertEquals(List.of("60", "65", "45"), stopped.subList(0, 3));
        // the queued 5 and the end codes of a stopped print go out in either order
        List<String> end = new ArrayList<>(stopped.subList(3, stopped.size()));
        // sort(null) uses String order, so 45 sorts before 5 and 5 before 65.
        end.sort(null);
        assertEquals(List.of("45", "5", "65"), end);
    }

    @Test
    void aTimelapseEventCarriesTheUserIdSetOnItsTrigger() throws Exception {
        print("START", "print-user");
        awaitJob("print-user", "printing");
        // The trigger runs directly, not through a camera command, so its user id comes only from
        // setUserId and not from user-1.
        TimelapseTrigger trigger = new TimelapseTrigger();
        trigger.setUserId("user-2");
        trigger.runTask();
        awaitEvent("print-user", "61");
        print("STOP", "print-user");
        awaitJob("print-user", "stopped");
        assertEquals("user-2", messages("print-user").stream().filter(m -> m.get("event").getAsString().equals("61"))
                .findFirst().get().get("userId").getAsString());
    }

    @Test
    void startUpUploadsTheDeviceInfo() throws Exception {
        new DeviceInfoUtil().sendDeviceInfo();

        // The first /upload record is taken; its key is the configured folder path plus the device
        // UUID and .json, and the body carries the same UUID.
        JsonObject upload = device.web.posts().stream().filter(p -> p.get("path").getAsString().equals("/upload")).findFirst().get();
        assertEquals(Config.s3BucketName, upload.getAsJsonObject("query").get("bucketName").getAsString());
        assertEquals(Config.s3FolderPath + deviceUUID + ".json", upload.getAsJsonObject("query").get("key").getAsString());
        assertEquals(deviceUUID, JsonParser.parseString(upload.get("body").getAsString()).getAsJsonObject().get("deviceUUID").getAsString());
    }
}
