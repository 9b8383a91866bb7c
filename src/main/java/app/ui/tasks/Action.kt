package app.ui.tasks

/** A job that takes one integer argument; TaskRunnable kind 0 hands its value to [perform]. */
interface Action {
    fun perform(value: Int)
}
