/*
 * Callbacks for an ad being opened, dismissed and completed.
 */
package app.ads;

public interface AdLifecycleListener {
    void onOpen();

    void onDismiss();

    void onComplete();

}
