/*
 * The live player's controls that LivePlayerBinding does not hold: the sources, rewind and
 * forward buttons, the poster shown before playback and the category chip. Like the presenter's
 * "live_progress" bar they are found by tag inside the player frame; a layout without one gets a
 * view that is not attached, so wiring or hiding it changes nothing on screen.
 */
package com.garvenix.orgs.ui.channel

import android.view.View
import android.widget.ImageView
import app.databinding.LivePlayerBinding

private fun LivePlayerBinding.control(tag: String): ImageView =
    frame.findViewWithTag<View>(tag) as? ImageView ?: ImageView(frame.context)

val LivePlayerBinding.sourcesButton: ImageView get() = control("live_sources")
val LivePlayerBinding.rewindButton: ImageView get() = control("live_rewind")
val LivePlayerBinding.forwardButton: ImageView get() = control("live_forward")
val LivePlayerBinding.poster: ImageView get() = control("live_poster")
val LivePlayerBinding.categoryChip: View get() = frame.findViewWithTag<View>("live_category") ?: View(frame.context)
