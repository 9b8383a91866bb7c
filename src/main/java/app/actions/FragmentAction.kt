/*
 * A screen action run through runAction: the filter screen's retry button (ClickHandler kind 2)
 * builds it with kind 6, the job SwitchTask kind 6 does for the same fragment (reload the posters
 * from the first page).
 */
package app.actions

import app.diagnostics.SwitchTask

class FragmentAction(private val kind: Int, private val owner: Any) : () -> Unit {
    override fun invoke() {
        SwitchTask(kind, owner).invoke()
    }
}
