/*
 * A no-argument action, run on a tap or on demand: a Kotlin function of no arguments, so a lambda
 * passed where an Action is taken stands for it (QuickTile's onClick, SearchTermAction).
 */
package action;

import kotlin.jvm.functions.Function0;

public interface Action extends Function0<Object> {
}
