/*
 * The measurement service's binder: the engine every request it receives runs on.
 */
package app.media;

public final class MeasurementBinder {
    public final MeasurementEngine engine;

    public MeasurementBinder(MeasurementEngine engine) {
        this.engine = engine;
    }
}
