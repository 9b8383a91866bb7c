/*
 * Decodes two drawable resources into bitmaps and wraps them in an Action. inSampleSize 2 halves
 * each dimension, so a 96×96 source yields 48×48, and inScaled false skips density scaling.
 */
package app.voice

import android.content.Context
import android.graphics.BitmapFactory
import com.garvenix.orgs.R

internal suspend fun loadIcons(context: Context) = Pair(
    BitmapFactory.decodeResource(context.resources, R.drawable.ic_chat_trendingup_white_24dp, BitmapFactory.Options().apply {
        inSampleSize = 2
        inScaled = false
    }),
    BitmapFactory.decodeResource(context.resources, R.drawable.ic_chat_info, BitmapFactory.Options().apply {
        inSampleSize = 2
        inScaled = false
    })
)
