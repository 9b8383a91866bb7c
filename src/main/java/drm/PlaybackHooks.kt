/*
 * The player hands over its looper and event loop, asks per sample format for a session, a count
 * or an optional error result, then resets or releases.
 */
package drm

import android.os.Looper
import format.SampleFormat
import player.EventLoop
import result.FrameResult

/** Hands out DRM sessions for the player's formats. */
interface PlaybackHooks {
    fun onLooperReady(looper: Looper, eventLoop: EventLoop)
    fun createLoader(mediaHost: LoadRequest, mediaPipeline: SampleFormat): LoadResult
    fun getFlagCount(mediaFlags: SampleFormat): Int
    fun createErrorInfo(mediaHost: LoadRequest, mediaPipeline: SampleFormat): FrameResult?
    fun onReset()
    fun onRelease()
}
