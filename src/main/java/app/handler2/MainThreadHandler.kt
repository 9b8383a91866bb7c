/*
 * Builds a Handler whose messages are asynchronous, so they are not held back by synchronization
 * barriers. It keeps one such handler for the main looper. On API 28 and later it calls
 * Handler.createAsync by reflection. Earlier versions try the hidden (Looper, Callback, Boolean)
 * constructor with async set to true.
 */
package app.handler2

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

public abstract class MainThreadHandler {
    public companion object {
        /**
         * Stays null if creating the handler throws, for example when reflection fails.
         */
        private val mainHandler: HandlerDispatcher? =
            runCatching { createMainHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()

        @Volatile
        private var choreographer: Choreographer? = null

        @JvmStatic
        public fun createMainHandler(looper: Looper): Handler {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                return createAsync.invoke(null, looper) as Handler
            }
            return try {
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                ).newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Without the hidden constructor, this falls back to an ordinary synchronous
                // handler.
                Handler(looper)
            }
        }
    }
}
