/*
 * Work handed over to be run later on another thread or turn of the loop; execute runs it.
 */
package app.activity

class PendingTask(private val work: Runnable) {
    companion object {
        @JvmStatic
        fun execute(task: PendingTask) {
            task.work.run()
        }
    }
}
