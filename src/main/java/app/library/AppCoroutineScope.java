/*
 * Builds one shared scope at class load by combining a fresh q0_2 root with T7.d_2.J.
 */
package app.library;

import M7.q0_2;

// Scope created once when the class is loaded.
public abstract class AppCoroutineScope {
    public static final R7.c_2 scope;

    static {
        q0_2 root = M7.y_2.c();
        T7.e_2 unused = M7.G_2.a;
        scope = M7.y_2.a(d8.l_2.I(root, T7.d_2.J));
    }
}
