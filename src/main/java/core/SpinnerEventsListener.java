package core;

/** Hears when a CustomSpinner's dropdown opens and when it closes again. */
public interface SpinnerEventsListener {
    void onSpinnerOpened();

    void onSpinnerClosed();
}
