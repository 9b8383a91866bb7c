/*
 * The app-facing measurement API object: owner is the MeasurementHost it forwards to.
 */
package app.media;

public final class MeasurementFacade {
    public final Object owner;

    public MeasurementFacade(MeasurementHost owner) {
        this.owner = owner;
    }
}
