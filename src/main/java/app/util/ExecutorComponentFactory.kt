/*
 * Supplies executor-backed dispatchers to a component container. The kind fixed at construction
 * decides which qualified Executor is fetched when create runs, and that executor is wrapped in a
 * coroutine dispatcher (asCoroutineDispatcher). Four shared instances cover kinds 0 to 3.
 */
package app.util

import com.google.firebase.components.ComponentContainer
import com.google.firebase.annotations.concurrent.Background as BackgroundExecutor
import com.google.firebase.annotations.concurrent.Lightweight as LightExecutor
import com.google.firebase.annotations.concurrent.UiThread as UiExecutor
import com.google.firebase.annotations.concurrent.Blocking as SequentialExecutor
import kotlinx.coroutines.asCoroutineDispatcher
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified as QualifiedType
import java.util.concurrent.Executor

class ExecutorComponentFactory(
    @JvmField val kind: Int,
) : ComponentFactory<Any> {
    /**
     * Kinds 0, 1 and 2 select the background, light and UI qualifiers. Every other value,
     * negatives included, falls to the sequential qualifier, and each call builds a new
     * dispatcher.
     */
    override fun create(container: ComponentContainer): Any {
        return when (kind) {
            0 -> (
                container.get(
                    QualifiedType(
                        BackgroundExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor
            ).asCoroutineDispatcher()

            1 -> (
                container.get(
                    QualifiedType(
                        LightExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor
            ).asCoroutineDispatcher()

            2 -> (
                container.get(
                    QualifiedType(
                        UiExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor
            ).asCoroutineDispatcher()

            else -> (
                container.get(
                    QualifiedType(
                        SequentialExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor
            ).asCoroutineDispatcher()
        }
    }

    /**
     * Kind 3 of ASYNC_QUATERNARY has no branch of its own; it reaches the sequential executor
     * through else.
     */
    companion object {
        @JvmField
        val ASYNC_PRIMARY = ExecutorComponentFactory(kind = 0)
        @JvmField
        val ASYNC_SECONDARY = ExecutorComponentFactory(kind = 1)
        @JvmField
        val ASYNC_TERTIARY = ExecutorComponentFactory(kind = 2)
        @JvmField
        val ASYNC_QUATERNARY = ExecutorComponentFactory(kind = 3)
    }
}
