/*
 * The listener type app.lazy.EmptyBinding implements. Its one user calls no member of it, so it
 * declares none.
 */
package signal;

public interface SignalListener {
}
