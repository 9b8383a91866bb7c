package O4;

/*
 * Stand-in for the measurement SDK's config reader (the SDK is served by no registry here):
 * H(packageName, flag) reads a boolean flag for the package.
 */
public final class MeasurementConfig {
    public boolean H(String packageName, ConfigFlag flag) {
        return Boolean.TRUE.equals(flag.a(packageName));
    }
}
