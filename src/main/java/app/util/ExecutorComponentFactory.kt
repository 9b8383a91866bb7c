/*
 * Supplies executor-backed dispatchers to a component container. The kind fixed at construction
 * decides which qualified Executor is fetched when create runs, and that executor is wrapped in a
 * new ExecutorDispatcher. Four shared instances cover kinds 0 to 3.
 */
package app.util

import app.data.ComponentContainer
import app.qualifiers.BackgroundExecutor
import app.qualifiers.LightExecutor
import app.qualifiers.UiExecutor
import app.qualifiers.SequentialExecutor
import app.base.ExecutorDispatcher
import app.lazy.ComponentFactory
import app.lazy.QualifiedType
import java.util.concurrent.Executor

class ExecutorComponentFactory(
    @JvmField val kind: Int,
) : ComponentFactory {
    /**
     * Kinds 0, 1 and 2 select the background, light and UI qualifiers. Every other value,
     * negatives included, falls to the sequential qualifier, and each call builds a new
     * dispatcher.
     */
    override fun create(container: ComponentContainer): Any {
        return when (kind) {
            0 -> ExecutorDispatcher(
                container.get(
                    QualifiedType(
                        BackgroundExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor,
            )

            1 -> ExecutorDispatcher(
                container.get(
                    QualifiedType(
                        LightExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor,
            )

            2 -> ExecutorDispatcher(
                container.get(
                    QualifiedType(
                        UiExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor,
            )

            else -> ExecutorDispatcher(
                container.get(
                    QualifiedType(
                        SequentialExecutor::class.java,
                        Executor::class.java,
                    ),
                ) as Executor,
            )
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
