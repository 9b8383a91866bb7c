/*
 * Holds the measurement engine for callers that must not name its type; they cast engine back.
 */
package app.engine;

public final class EngineHolder {
    public final Object engine;

    public EngineHolder(Object engine) {
        this.engine = engine;
    }
}
