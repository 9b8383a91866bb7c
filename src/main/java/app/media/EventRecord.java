/*
 * One event as the measurement engine keeps it: origin, app, name, its time and the previous
 * time of the same event, and its parameters.
 */
package app.media;

import android.os.Bundle;

public final class EventRecord {
    public final MeasurementHost host;
    public final String origin;
    public final String appId;
    public final String name;
    public final long timestamp;
    public final long previousTimestamp;
    public final Bundle params;

    public EventRecord(MeasurementHost host, String origin, String appId, String name, long timestamp,
                       long previousTimestamp, Bundle params) {
        this.host = host;
        this.origin = origin;
        this.appId = appId;
        this.name = name;
        this.timestamp = timestamp;
        this.previousTimestamp = previousTimestamp;
        this.params = params == null ? new Bundle() : new Bundle(params);
    }
}
