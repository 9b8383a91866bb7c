/*
 * A TaskState with no data, shared as one instance. With no equals override, equality is identity.
 */
package app.ui2;

public final class Idle extends TaskState {
    public static final Idle INSTANCE = new Idle();
}
