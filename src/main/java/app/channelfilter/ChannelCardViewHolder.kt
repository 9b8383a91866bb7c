/*
 * Binds a channel card: title, joined subtitle, click handler, and a logo found by trying up to
 * four candidate URLs in turn. Until a logo loads, the title is shown as text with its first word
 * coloured. A counter bumped by clear lets late image callbacks from an earlier binding see they
 * are stale and stop.
 */
package app.channelfilter

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.artwork.cancelRequest
import app.artwork.dpToPx
import app.artwork.isDirectMediaUrl
import app.artwork.isPlaceholderUrl
import app.artwork.loadImage
import app.artwork.setVisible

import com.bumptech.glide.Glide
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.Channel
import com.garvenix.orgs.databinding.EpisodeItemBinding

class ChannelCardViewHolder(
    private val adapter: ChannelAdapter,
    val b: EpisodeItemBinding,
) : RecyclerView.ViewHolder(b.root) {
    /**
     * Incremented only in clear; loadLogo stops once its captured value differs from this.
     */
    private var boundId: Long = 0L
    private var boundChannelId: String? = null
    private var logoCandidates: List<String> = emptyList()
    /**
     * The candidate that actually loaded, used to recognise a repeat bind of the same channel.
     */
    private var boundImageUrl: String? = null

    init {
        b.frame.clipToOutline = true
        b.badge.setVisible(false)
    }

    fun bind(channel: Channel): Unit = with(b) {
        title.text = channel.title
        val parts = listOf(adapter.classificationFormatter(channel.classification) as String?, channel.sublabel)
            .filter { !it.isNullOrBlank() }
        // A blank formatter result and a blank sublabel leave an empty join, so the label is used
        // instead.
        subtitle.text = parts.joinToString(" · ").ifBlank { channel.label }
        subtitle.setVisible(subtitle.text.isNotBlank())
        root.setOnClickListener { adapter.onChannelClick(channel) }

        // The main image comes first, duplicates and non-media or placeholder URLs are dropped,
        // and at most four are kept to try.
        val urls = (listOf(channel.image) + channel.logoCandidates)
            .distinct()
            .filter { it.isDirectMediaUrl() && !it.isPlaceholderUrl() }
            .take(4)
        // Skip rebinding when the same channel is still showing one of its logos.
        val isSameBinding = boundChannelId == channel.id &&
                ((boundImageUrl != null && urls.contains(boundImageUrl)) || logoCandidates == urls)
        // The text and click listener above are still refreshed when the logo is kept.
        if (isSameBinding) return

        clear()
        boundChannelId = channel.id
        logoCandidates = urls

        // Read after clear, so it holds the newly incremented counter.
        val requestId = boundId
        val safeLabel = channel.title.trim().trimEnd()
        if (safeLabel.isNotEmpty()) {
            fillTitle(safeLabel)
            image.setImageDrawable(null)
            image.setVisible(true)
            name.setVisible(true)
        } else {
            name.setVisible(false)
            image.setVisible(true)
        }

        loadLogo(requestId, urls, index = 0)
    }

    // Highlights the first word of the title.
    private fun fillTitle(raw: String) {
        // With no space the whole title is highlighted; "News 24" becomes a coloured "News"
        // followed by " 24".
        val firstWord = raw.substringBefore(' ')
        val spannable = SpannableStringBuilder()
        val highlighted = SpannableString(firstWord)
        highlighted.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(b.root.context, R.color.boy)),
            0,
            firstWord.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        spannable.append(highlighted)
        spannable.append(raw.removePrefix(firstWord))
        b.name.text = spannable
    }

    // Tries the candidate logos in order until one loads or the holder is rebound.
    private fun loadLogo(requestId: Long, urls: List<String>, index: Int) {
        if (requestId != boundId) return
        // Running out of candidates stops here and leaves the text title visible.
        val url = urls.getOrNull(index) ?: return
        val image = b.image
        image.loadImage(
            url,
            image.context.dpToPx(160f),
            image.context.dpToPx(90f),
            preferAggressiveRetry = true,
            placeholderRes = 0,
            onResult = { loaded ->
                if (loaded && requestId == boundId) {
                    boundImageUrl = url
                    b.name.setVisible(false)
                    image.setVisible(true)
                } else {
                    // Each failure moves on to the next URL, so one binding makes at most four
                    // requests.
                    loadLogo(requestId, urls, index + 1)
                }
            },
        )
    }

    fun clear() {
        // Invalidates the callbacks of any loadLogo chain still in flight.
        boundId++
        boundChannelId = null
        logoCandidates = emptyList()
        boundImageUrl = null
        val image = b.image
        image.cancelRequest()
        Glide.with(image.context.applicationContext).clear(image)
        image.setImageDrawable(null)
    }
}
