/*
 * A controller's deferred work, posted on the main looper and chosen by kind. Kind 19 is
 * AdController's refresh: the pending request is taken, and unless the controller has finished
 * or is paused its placement's ads are loaded from the ad configuration, reported through the
 * controller's success or failure callback.
 */
package app.tasks

import app.channel.AdController

class ControllerTask(val kind: Int, val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            19 -> {
                val controller = target as AdController
                if (!controller.pending) return
                controller.pending = false
                if (controller.finished || controller.paused) return
                if (controller.ad.load()) controller.onLoadSuccess() else controller.onLoadFailed()
            }
        }
    }
}
