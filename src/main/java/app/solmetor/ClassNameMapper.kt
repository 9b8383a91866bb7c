/*
 * Maps a constraint controller to its runtime class's simple name.
 */
package app.solmetor

import androidx.work.impl.constraints.controllers.ConstraintController

internal object ClassNameMapper : Function1<ConstraintController<*>, String> {
    override fun invoke(it: ConstraintController<*>) = it::class.java.simpleName
}
