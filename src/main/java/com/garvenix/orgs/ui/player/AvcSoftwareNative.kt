/*
 * JNI entry points of the app's software AVC decoder, which SoftwareAvcDecoder drives: create
 * makes a native context (0 when none could be made), decode feeds one access unit (or drains
 * with endOfStream) and answers width, height, timestamp and status, copy writes the last frame's
 * YUV planes into a buffer, and destroy frees the context. The native library is loaded once;
 * where it does not ship, isAvailable is false and the player keeps to its other decoders.
 */
package com.garvenix.orgs.ui.player

import java.nio.ByteBuffer

object AvcSoftwareNative {
    @JvmStatic
    val isAvailable: Boolean = runCatching { System.loadLibrary("avcsoftware") }.isSuccess

    @JvmStatic
    external fun create(): Long

    @JvmStatic
    external fun decode(context: Long, data: ByteBuffer?, size: Int, timeUs: Long, endOfStream: Boolean): LongArray?

    @JvmStatic
    external fun copy(context: Long, output: ByteBuffer): Boolean

    @JvmStatic
    external fun destroy(context: Long)
}
