/*
 * A data-free TaskState kept as a single shared instance, so any two Stopped references compare
 * equal by identity.
 */
package app.ui2;

public final class Stopped extends TaskState {
    public static final Stopped INSTANCE = new Stopped();
}
