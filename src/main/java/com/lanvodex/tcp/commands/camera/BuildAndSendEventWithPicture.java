package com.lanvodex.tcp.commands.camera;

import com.lanvodex.Config;
import com.lanvodex.Netty.Message.Setting.AISettings;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import kong.unirest.ContentType;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;
import kong.unirest.UnirestInstance;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Sends an event to the relayer with a snapshot of the camera stream. setup() and teardown()
 * hold an HTTP client for the length of a print; a send outside a print uses the shared one, and
 * teardown waits for the sends under way.
 */
public class BuildAndSendEventWithPicture {
    private static final Logger logger = LogManager.getLogger(BuildAndSendEventWithPicture.class);
    /**
     * Sends share the read lock and run together. setup and teardown take the write lock, so
     * shutDown waits until no send is using the client.
     */
    private static final ReadWriteLock clientLock = new ReentrantReadWriteLock();
    /**
     * Guarded by clientLock. It is null outside a print.
     */
    private static UnirestInstance client;

    public static void setup() {
        clientLock.writeLock().lock();
        try {
            // A second setup keeps the client already made.
            if (client == null) {
                client = Unirest.spawnInstance();
            }
        } finally {
            clientLock.writeLock().unlock();
        }
    }

    public static void teardown() {
        clientLock.writeLock().lock();
        try {
            if (client != null) {
                client.shutDown();
                client = null;
            }
        } finally {
            clientLock.writeLock().unlock();
        }
    }

    /**
     * Takes a JPEG from Config.streamingServer and posts it with the device UUID, event and
     * message to the relayer endpoint of the current AI settings; true on a 2xx answer.
     */
    public static boolean buildAndSendRequest(String deviceUUID, String event, String message) {
        clientLock.readLock().lock();
        try {
            // Outside a print this is the primary instance, which teardown never shuts down.
            UnirestInstance http = client != null ? client : Unirest.primaryInstance();
            HttpResponse<byte[]> snapshot = http.get(Config.streamingServer).asBytes();
            if (!snapshot.isSuccess()) {
                logger.error("Camera snapshot answered " + snapshot.getStatus());
                return false;
            }
            String endpoint = AISettings.getAiSettings().getRelayerEndpoint();
            HttpResponse<String> response = http.post(endpoint)
                    .field("deviceUUID", deviceUUID)
                    .field("event", event)
                    .field("message", message == null ? "" : message)
                    .field("picture", snapshot.getBody(), ContentType.IMAGE_JPEG, "snapshot.jpg")
                    .asString();
            if (!response.isSuccess()) {
                logger.error("Relayer answered " + response.getStatus() + " to event " + event);
            }
            return response.isSuccess();
        } catch (Exception e) {
            logger.error("Could not send event " + event + " to the relayer: " + e.getMessage());
            return false;
        } finally {
            // Released in finally, so a failing send cannot keep teardown waiting for ever.
            clientLock.readLock().unlock();
        }
    }
}
