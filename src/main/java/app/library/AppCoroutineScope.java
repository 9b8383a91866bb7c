/*
 * Builds one shared scope at class load by combining a fresh q0_2 root with T7.d_2.J.
 */
package app.library;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

// Scope created once when the class is loaded.
public abstract class AppCoroutineScope {
    public static final CoroutineScope scope;

    static {
        CompletableJob root = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher unused = Dispatchers.getDefault();
        scope = CoroutineScopeKt.CoroutineScope(root.plus(Dispatchers.getIO()));
    }
}
