package com.garvenix.orgs.data

import com.garvenix.orgs.data.model.Poster

/**
 * The viewer's library, in two collections:
 *
 *  - saved titles ([Item])
 *  - partially-watched titles with a resume position ([Progress])
 */
object Library {

    /** A saved title. */
    data class Item(
        val id: String = "",
        val type: String = "",
        val title: String = "",
        val titleAr: String = "",
        val titleEn: String = "",
        val image: String = "",
        val cover: String = "",
        val year: Int = 0,
        val imdb: Double = 0.0,
        val at: Long = 0L,
    ) {
        /** Builds a [Poster] from this item; the other fields keep their defaults. */
        fun toPoster(): Poster = Poster(
            id = id, type = type, title = title, titleAr = titleAr, titleEn = titleEn,
            year = year, imdb = imdb, image = image, cover = cover,
        )
    }

    /** An in-progress episode or film with its resume position. */
    data class Progress(
        val id: String = "",
        val type: String = "",
        val title: String = "",
        val image: String = "",
        val ep: String = "",
        val epTitle: String = "",
        val pos: Long = 0L,
        val dur: Long = 0L,
        val at: Long = 0L,
    ) {
        /** Watched share of [dur], clamped to 0..1; 0 when the duration is unknown. */
        val fraction: Float get() = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f

        /** Builds a [Poster] from this entry; the other fields keep their defaults. */
        fun toPoster(): Poster = Poster(
            id = id, type = type, title = title, image = image,
        )
    }
}
