package com.lanvodex.http.scmAPI;

import static com.lanvodex.TestDevice.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvodex.Config;
import com.lanvodex.TestDevice;
import com.lanvodex.WebStandIn;
import com.lanvodex.device.DeviceService;
import com.lanvodex.http.helper.HttpServerInit;
import com.lanvodex.printer.Printer;
import com.lanvodex.printer.PrinterService;
import com.lanvodex.printer.PrinterStatus;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control panel's HTTP API, with the control folder of stubs/control-folder.sh, the upgrade
 * script of the web services stand-in and the systemd stand-in.
 */
class DataHandlerAPITest {
    /**
     * control and origin point at the repositories the control-folder script sets up in start.
     */
    static WebStandIn web;
    static Path control;
    static Path origin;

    @BeforeAll
    static void start() throws Exception {
        TestDevice.initStorage();
        git("bash", "stubs/control-folder.sh", TestDevice.folder.resolve("user-config.json").toString());
        control = TestDevice.folder.resolve("control");
        origin = TestDevice.folder.resolve("control-origin");
        web = new WebStandIn();
        Config.s3UpgradeAPI = web.url("/upgrade.sh");
        new HttpServerInit();
    }

    @AfterAll
    static void stop() throws Exception {
        web.stop();
    }

    /**
     * Despite the name it runs any command, as start does with bash, using the test identity and
     * no forced date.
     */
    static String git(String... command) throws Exception {
        return run(null, command);
    }

    /**
     * Runs a command with a git identity and, when given, a committer date.
     */
    static String run(String committerDate, String... command) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("GIT_AUTHOR_NAME", "test");
        builder.environment().put("GIT_AUTHOR_EMAIL", "test@localhost");
        builder.environment().put("GIT_COMMITTER_NAME", "test");
        builder.environment().put("GIT_COMMITTER_EMAIL", "test@localhost");
        if (committerDate != null) {
            builder.environment().put("GIT_COMMITTER_DATE", committerDate);
        }
        Process process = builder.start();
        // All output is read before waitFor so a chatty command cannot stall on a full pipe;
        // stderr is merged in, and the trimmed text becomes the failure message when the exit code
        // is not 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    /**
     * Waits for the stand-ins' record of calls to hold the call (the services start in the
     * background).
     */
    static boolean called(String call) throws Exception {
        // STUBS_RECORD must be set in the environment, as Path.of throws on null; the loop polls
        // up to 50 times at 100 ms, about five seconds, before returning false.
        Path record = Path.of(System.getenv("STUBS_RECORD"));
        for (int i = 0; i < 50; i++) {
            if (Files.exists(record) && Files.readString(record).contains(call)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    @Test
    void deviceNicknameSpaceAndMonitor() throws Exception {
        // Nicknames must be non-empty and alphanumeric; %20 decodes to a space, so "bad name!"
        // fails on both the space and the bang.
        assertEquals(200, request("POST", "/data/nickname/update?newNickname=bench7").statusCode());
        assertEquals(400, request("POST", "/data/nickname/update?newNickname=").statusCode());
        HttpResponse<String> odd = request("POST", "/data/nickname/update?newNickname=bad%20name!");
        assertEquals(400, odd.statusCode());
        assertEquals("New nickname is empty or not alphanumeric", odd.body());

        JsonObject device = JsonParser.parseString(request("GET", "/data/device").body()).getAsJsonObject();
        assertEquals("bench7", device.get("deviceNickname").getAsString());
        assertEquals(new DeviceService().getDeviceUUID(), device.get("deviceUUID").getAsString());

        JsonObject space = JsonParser.parseString(request("GET", "/data/space").body()).getAsJsonObject();
        assertTrue(space.get("total").getAsLong() >= space.get("usable").getAsLong() && space.get("usable").getAsLong() > 0);
        assertEquals("Monitor module is running", request("GET", "/monitor/test").body());
    }

    @Test
    void printersAreAddedListedAndDeleted() throws Exception {
        // With isCustom=no the model name must match a known model; with isCustom=yes any name is
        // accepted, as the unknown-model case below shows.
        assertEquals("3D printer added!", request("POST", "/data/addPrinter?nickname=known&modelName=Creality%20Ender-3&isCustom=no").body());
        assertEquals(200, request("POST", "/data/addPrinter?nickname=custom&modelName=Garage%20Box&isCustom=yes").statusCode());
        HttpResponse<String> unknownModel = request("POST", "/data/addPrinter?nickname=odd&modelName=Garage%20Box&isCustom=no");
        assertEquals(400, unknownModel.statusCode());
        assertEquals("No printer model with the name: Garage Box", unknownModel.body());
        // Nickname uniqueness is checked regardless of model, so reusing known with another model
        // still fails.
        HttpResponse<String> duplicate = request("POST", "/data/addPrinter?nickname=known&modelName=Creality%20CR-10&isCustom=no");
        assertEquals(400, duplicate.statusCode());
        assertEquals("Input printer nickname already exists", duplicate.body());

        String all = request("GET", "/data/getAllPrinters").body();
        assertTrue(all.contains("\"known\"") && all.contains("\"custom\"") && !all.contains("\"odd\""));
        assertTrue(request("GET", "/data/getPrinterInfo").body().contains("\"modelName\":\"Creality Ender-3\""));

        // Status is changed directly through PrinterService, not HTTP. Deleting a connected
        // printer gives 400 and an unknown UUID gives 404; deletion succeeds only after
        // disconnect.
        Printer known = new PrinterService().getAllPrinters().stream().filter(p -> p.getPrinterNickName().equals("known")).findFirst().get();
        new PrinterService().setPrinterStatus(known.getPrinterUUID(), PrinterStatus.connected);
        assertEquals(400, request("DELETE", "/data/deletePrinter?printerUUID=" + known.getPrinterUUID()).statusCode());
        assertEquals(404, request("DELETE", "/data/deletePrinter?printerUUID=no-such-printer").statusCode());
        new PrinterService().setPrinterStatus(known.getPrinterUUID(), PrinterStatus.disconnected);
        assertEquals(200, request("DELETE", "/data/deletePrinter?printerUUID=" + known.getPrinterUUID()).statusCode());
        assertFalse(request("GET", "/data/getAllPrinters").body().contains(known.getPrinterUUID()));
    }

    @Test
    void versionsAreListedAndSetThroughUpdateScript() throws Exception {
        JsonObject versions = JsonParser.parseString(request("GET", "/data/getVersions").body()).getAsJsonObject();
        // Exactly the three tags of the control repository, each mapped to its commit hash;
        // ^{commit} peels an annotated tag to the commit it points at.
        assertEquals(3, versions.size());
        for (String tag : new String[]{"1.6.0", "1.6.1", "1.6.2"}) {
            assertEquals(git("git", "-C", control.toString(), "rev-parse", tag + "^{commit}"), versions.get(tag).getAsString());
        }

        assertEquals("Setting version to 1.6.1", request("POST", "/data/setVersion?version=1.6.1").body());
        // The update run must leave update.log ending in a space and the commit hash of tag 1.6.1.
        assertTrue(Files.readString(control.resolve("update.log")).trim().endsWith(" " + versions.get("1.6.1").getAsString()));
    }

    @Test
    void fetchUpgradeAndRestart() throws Exception {
        // Before anything new is published, the upgrade route declines and writes no release.txt.
        assertEquals("No new upgrades detected", request("POST", "/data/upgrade").body());
        assertFalse(Files.exists(control.resolve("release.txt")));

        // An empty commit on origin serves as the new release; the fixed committer date makes the
        // value checked in release.txt predictable.
        run("2030-01-01T00:00:00+0000", "git", "-C", origin.toString(), "commit", "-q", "--allow-empty", "-m", "release 1.6.3");
        String published = git("git", "-C", origin.toString(), "rev-parse", "HEAD");
        assertEquals("Fetching now...", request("POST", "/data/git/fetch").body());
        assertEquals(published, git("git", "-C", control.toString(), "rev-parse", "origin/main"));

        assertEquals("Upgrading now...", request("POST", "/data/upgrade").body());
        // The expected text is the forced committer date above expressed in Unix seconds.
        assertEquals("1893456000", Files.readString(control.resolve("release.txt")).trim());
        File script = new File(Config.streamFolderSavePath + "upgrade.sh");
        assertTrue(script.canExecute());
        assertEquals(Files.readString(Path.of("stubs/cloud_files/upgrade.sh")), Files.readString(script.toPath()));
        assertTrue(called("sudo systemctl start c3pUpgrade.service"));

        assertEquals("Restarting now...", request("POST", "/data/restart").body());
        assertTrue(called("sudo systemctl start c3pRestart.service"));
    }
}
