/*
 * SignalListener implementation that declares no fields or methods of its own.
 */
package app.lazy;

import signal.SignalListener;

public final class EmptyBinding implements SignalListener {
}
