/*
 * Supplies a delay in milliseconds through one getter that each implementer defines.
 */
package app.ads;

public interface DelayProvider {
    long getDelayMillis();
}
