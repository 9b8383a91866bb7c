package O4;

/*
 * Stand-in for the measurement SDK's table of config flags, under the name the app's code uses
 * (the SDK is served by no registry here). j caps a batch's total event bytes, k its event
 * count; f1 lets a batch take its first event whatever its size.
 */
public final class E_2 {
    public static final ConfigFlag f1 = new ConfigFlag("upload.first_event_any_size", Boolean.FALSE);
    public static final ConfigFlag j = new ConfigFlag("upload.max_batch_size", 65536);
    public static final ConfigFlag k = new ConfigFlag("upload.max_events_per_bundle", 1000);
}
