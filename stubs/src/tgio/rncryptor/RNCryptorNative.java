// Stand-in for tgio's RNCryptorNative (no registry serves it). The app only constructs one per
// screen and calls none of its methods, so the stand-in holds nothing.
package tgio.rncryptor;

public class RNCryptorNative {
    public RNCryptorNative() {
    }
}
