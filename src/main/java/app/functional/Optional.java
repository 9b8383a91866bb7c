/*
 * Abstract optional value whose subclasses report whether a value exists and return it.
 */
package app.functional;

import java.io.Serializable;

public abstract class Optional<T> implements Serializable {
    public abstract T get();

    public abstract boolean isPresent();
}
