/*
 * Keeps a static registry of running camera feeds, keyed by camera UUID and feed type, and gives
 * each feed its own thread running the subclass's runFeed. A feed accepts at most one stream per
 * StreamType in a concurrent map. When a feed finishes it leaves the registry, finishes its
 * streams, sets its stream map to null so later addStream calls throw FeedFinishedException, and
 * stops its grabber. Subclasses use isTimedOut to end a feed that has had no streams for 300
 * seconds, and dimensionLatch to release waitForInit callers once the frame size is known.
 */
package com.lanvodex.monitor;

import com.lanvodex.exceptions.CameraOccupiedException;
import com.lanvodex.exceptions.FeedFinishedException;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bytedeco.javacv.FrameGrabber;

public abstract class CameraFeed {
    private static Logger logger = LogManager.getLogger(CameraFeed.class);
    private static final int FEED_TIMEOUT_S = 300;

    protected int width;
    protected int height;
    /**
     * Counted down once, so waitForInit can tell when width and height are set.
     */
    protected final CountDownLatch dimensionLatch;
    protected String cameraUUID;
    protected Map<StreamType, CameraStream> listeners;
    protected FeedType feedType;
    private Instant timeoutStart;

    public CameraFeed(String cameraUUID, FeedType feedType) {
        this.cameraUUID = cameraUUID;
        this.feedType = feedType;
        this.listeners = new ConcurrentHashMap<>();
        this.timeoutStart = Instant.now();
        this.dimensionLatch = new CountDownLatch(1);
    }

    /**
     * Synchronized, so the vacancy check and the put cannot interleave with another addStream or
     * with finishFeed.
     */
    public synchronized void addStream(CameraStream stream) {
        if (listeners != null) {
            StreamType type = stream.getStreamType();
            verifyStreamTypeIsVacant(type);
            listeners.put(type, stream);
        } else {
            throw new FeedFinishedException("Camera " + cameraUUID + " feed is finished - Need to start a new feed");
        }
    }

    public void verifyStreamTypeIsVacant(StreamType type) {
        if (listeners.containsKey(type)) {
            throw new IllegalArgumentException("Stream of type " + type.name() + " is already running on camera " + cameraUUID);

        }
    }

    /**
     * Returns null and logs a warning when no stream of that type is attached.
     */
    public CameraStream removeStream(StreamType type) {
        CameraStream stream = listeners.remove(type);
        if (stream == null) {
            logger.warn("No stream of type " + type.name() + " is running on camera " + cameraUUID);
        }
        return stream;
    }

    public CameraStream getStream(StreamType type) {
        return listeners.get(type);
    }

    protected abstract void runFeed();
    protected abstract void sendStopSignal();

    /**
     * Finishes the feed and then reports the camera to CameraService with the flag set to true.
     */
    protected synchronized void finishFeedError(FrameGrabber grabber) {
        finishFeed(grabber);
        new CameraService().reportInfoCameraWithoutException(getCameraUUID(), true);
    }

    protected synchronized void finishFeed(FrameGrabber grabber) {
        // If the feed is no longer in the registry this throws IllegalArgumentException and none
        // of the steps below run.
        stopCameraFeed(cameraUUID, getFeedType());

        for (CameraStream stream : listeners.values()) {
            stream.finishStream();
        }
        // A null map marks the feed as finished for addStream.
        listeners = null;
        try {
            grabber.stop();
        } catch (FrameGrabber.Exception e) {
            logger.error("Exception while closing grabber for camera " + cameraUUID + " feed - ", e);
        }

        logger.info("Camera " + cameraUUID + " feed has ended");
    }

    /**
     * Any attached stream resets the timer, so only a continuous idle spell counts; e.g. last
     * stream removed at second 0, calls return true from second 300 on. The timer first starts
     * when the feed is constructed.
     */
    protected boolean isTimedOut() {
        if (!listeners.isEmpty()) {
            timeoutStart = Instant.now();
            return false;
        }
        return Duration.between(timeoutStart, Instant.now()).getSeconds() >= FEED_TIMEOUT_S;
    }

    public boolean waitForInit() throws InterruptedException {
        // Returns false if the latch is not counted down within 8 seconds.
        return dimensionLatch.await(8, TimeUnit.SECONDS);
    }

    public int getHeight() {
        return height;
    }
    public int getWidth() {
        return width;
    }

    private void startFeedThread() {
        new Thread(this::runFeed).start();
    }

    public String getCameraUUID() {
        return cameraUUID;
    }
    public FeedType getFeedType() {
        return feedType;
    }
    // static
    //  ================================================================================================================
    private static Map<String, CameraFeed> cameraFeedMap = new ConcurrentHashMap<>();

    public static void startCameraFeed(CameraFeed feed) {
        String feedUUID = generateFeedUUID(feed.getCameraUUID(), feed.getFeedType());

        // A key that is already registered throws CameraOccupiedException; the check and the put are
        // one step, so of two concurrent starts only one registers. The thread starts only after
        // the feed is in the map, so lookups can find it while it runs.
        if (cameraFeedMap.putIfAbsent(feedUUID, feed) == null) {
            feed.startFeedThread();
        } else {
            throw new CameraOccupiedException("Camera feed " + feedUUID + " is already running");
        }
    }

    public static CameraFeed getCameraFeed(String cameraUUID, FeedType type) {
        String feedUUID = generateFeedUUID(cameraUUID, type);
        return cameraFeedMap.get(feedUUID);
    }

    public static void stopCameraFeed(String cameraUUID, FeedType type) {
        String feedUUID = generateFeedUUID(cameraUUID, type);
        // The feed leaves the registry before it gets the stop signal, so a new feed for the same
        // key can then be started.
        CameraFeed feed = cameraFeedMap.remove(feedUUID);
        if (feed != null) {
            feed.sendStopSignal();
        } else {
            throw new IllegalArgumentException("No feed running for camera " + cameraUUID);
        }
    }

    private static String generateFeedUUID(String cameraUUID, FeedType type) {
        // Webcam feeds are keyed by the camera UUID alone; other types append an underscore and
        // the type name, e.g. camera "c1" with a type named X gives "c1_X".
        if (type.equals(FeedType.WEBCAM)) {
            return cameraUUID;
        } else {
            return cameraUUID + "_" + type.name();
        }
    }
}
