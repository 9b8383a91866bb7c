/*
 * One process-wide raw HashMap shared through a static field; nothing here synchronizes access.
 */
package app.jobs;

import java.util.HashMap;

public abstract class HandlerRegistry {
    public static final HashMap registry = new HashMap();
}
