package app.tasks

import com.google.android.gms.tasks.TaskExecutors
import java.util.concurrent.Executor

/** The executors Play services task listeners run on. */
object TaskRunners {
    @JvmField
    val MAIN: Executor = TaskExecutors.MAIN_THREAD
}
