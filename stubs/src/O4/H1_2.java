package O4;

/*
 * Stand-in for the measurement SDK's service that owns the upload config, under the name the
 * app's code uses (the SDK is served by no registry here): d0() hands out its config reader.
 */
public final class H1_2 {
    private final MeasurementConfig config = new MeasurementConfig();

    public MeasurementConfig d0() {
        return config;
    }
}
