/*
 * Executor for blocking network work run outside coroutines (the DNS-over-HTTPS provider queries):
 * cached threads, daemon, so an abandoned query never keeps the process alive.
 */
package com.garvenix.orgs.data.remote

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object Net {
    @JvmField
    val IO: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "net-io").apply { isDaemon = true }
    }
}
