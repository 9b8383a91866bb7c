/*
 * The measurement engine of the measurement service: its store and parser, the worker-thread
 * scheduler, flags, and per-destination upload backoff. Calls that need a started, ready engine
 * check that first.
 */
package app.media;

import android.os.Bundle;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public final class MeasurementEngine {
    public final MeasurementHost host;
    public final MeasurementStore store;
    public final EventParser parser = new EventParser();
    private final Scheduler scheduler = new Scheduler();
    private final Config config = new Config();
    private final Utils utils;
    private final Map<String, Long> backoffUntil = new HashMap<>();
    private volatile boolean started;

    public MeasurementEngine(MeasurementHost host) {
        this.host = host;
        this.store = new MeasurementStore(host, this);
        this.utils = new Utils(host);
    }

    public void start() {
        started = true;
    }

    public void checkStarted() {
        if (!started) throw new IllegalStateException("Measurement engine not started");
    }

    /** Ready once started and its store can be opened. */
    public void checkReady() {
        checkStarted();
        store.assertInitialized();
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    public MeasurementLog getLog() {
        return host.logger;
    }

    /** Times come from the system clock. */
    public Object getClock() {
        return scheduler;
    }

    public Config getConfig() {
        return config;
    }

    public Utils getUtils() {
        return utils;
    }

    /** False while the destination is backing off after a failed upload. */
    public synchronized boolean isDestinationReady(String appId, String url) {
        Long until = backoffUntil.get(url);
        return until == null || System.currentTimeMillis() >= until;
    }

    public synchronized void backOff(String url, long untilMillis) {
        backoffUntil.put(url, untilMillis);
    }

    public void logEvent(EventRecord event, String appId) {
        store.insertRawEvent(appId, event, parser.toProto(event).a());
    }

    public static void checkComponent(Object component) {
        if (component == null) throw new IllegalStateException("Component not created");
    }

    /** The engine's work runs off the main thread. */
    public static final class Scheduler {
        public void assertWorkerThread() {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException("Call expected from worker thread");
            }
        }
    }

    public static final class Config {
        public boolean isEnabled(String appId, MeasurementFlags.Flag flag) {
            return Boolean.TRUE.equals(flag.get(appId));
        }
    }

    public static final class Utils {
        private final MeasurementHost host;

        Utils(MeasurementHost host) {
            this.host = host;
        }

        /** An event of the given origin; none without a name. */
        public EventRecord createEvent(String name, Bundle params, String origin, long time, boolean fromApp) {
            if (name == null || name.isEmpty()) return null;
            return new EventRecord(host, origin, "", name, time, 0L, params);
        }
    }
}
