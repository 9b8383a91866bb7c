/*
 * Turns Arabic catalogue labels into English display text when the app language is English, and
 * returns them unchanged otherwise. label does the core work: an exact lookup in a fixed table,
 * then patterns for Ramadan series and numbered season, episode or server labels, and otherwise
 * the text passes through. channelCategory and country first try their own key- or code-based
 * English name and fall back to label. section picks a home-section title and falls back to a
 * localized untitled string. Every method reads LocalizedStrings.language on each call, so output
 * follows the current language.
 */
package com.garvenix.orgs.data.model

import com.garvenix.orgs.R

import app.library.LocalizedStrings

import java.util.Locale

object CataloguePresentation {

    /**
     * Keys are matched after trimming only, so spelling variants of the same Arabic word are
     * listed as separate keys with the same English value.
     */
    private val englishLabels = mapOf(
        "مميز" to "Featured",
        "متابعة المشاهدة" to "Continue watching",
        "يعرض الآن" to "Now airing",
        "قنوات" to "Channels",
        "القنوات" to "Channels",
        "مباريات اليوم" to "Today's matches",
        "أحدث الأفلام" to "Latest movies",
        "أحدث المسلسلات" to "Latest series",
        "الأعلى تقييمًا" to "Top rated",
        "الأعلى تقييماً" to "Top rated",
        "التصفح السريع" to "Quick browse",
        "أزرار سريعة" to "Quick links",
        "قائمتي" to "My list",
        "السجل" to "History",
        "التنزيلات" to "Downloads",
        "مصارعة" to "Wrestling",
        "المصارعة" to "Wrestling",
        "عروض مصارعة" to "Wrestling shows",
        "الأفلام" to "Movies",
        "المسلسلات" to "Series",
        "الأنمي" to "Anime",
        "المباريات" to "Matches",
        "الراديو" to "Radio",
        "الدول" to "Countries",
        "الدعم" to "Support",
        "بلاغاتي" to "My reports",
        "#ترند" to "#Trending",
        "رائج" to "Trending",
        "نجوم" to "Stars",
        "شركات الإنتاج" to "Production companies",
        "تصفح من خلال الدول" to "Browse by country",
        "عالم الأنمي" to "Anime",
        "أفلام" to "Movies",
        "مسلسلات" to "Series",
        "إذاعة" to "Radio",
        "الإذاعة" to "Radio",
        "بحث" to "Search",
        "التصنيفات" to "Genres",
        "برامج تلفزيونية" to "TV shows",
        "أنمي" to "Anime",
        "أفلام مدبلجة" to "Dubbed movies",
        "رسوم متحركة" to "Animation",
        "مسلسلات مدبلجة" to "Dubbed series",
        "أنمي مسلسلات" to "Anime series",
        "دراما عربية" to "Arabic drama",
        "دراما أجنبية" to "International drama",
        "دراما تركية" to "Turkish drama",
        "دراما آسيوية" to "Asian drama",
        "دراما أسيوية" to "Asian drama",
        "دراما كورية" to "Korean drama",
        "دراما مصرية" to "Egyptian drama",
        "دراما هندية" to "Indian drama",
        "دراما مدبلجة" to "Dubbed drama",
        "سهراوي" to "Sahrawy",
        "سهراوي يظبّط سهرتك" to "Plan your movie night",
        "فيلم، مسلسل أو أنمي… على مزاجك." to "Find a movie, series, or anime for your mood.",
        "صاحب سهرتك" to "Your movie-night companion",
        "سهرتك على مزاجك" to "Your kind of movie night",
        "موثّق" to "Verified",
        "غربي" to "Western",
        "جريمة" to "Crime",
        "أكشن" to "Action",
        "دراما" to "Drama",
        "غموض" to "Mystery",
        "رعب" to "Horror",
        "فانتازيا" to "Fantasy",
        "عائلي" to "Family",
        "كوميدي" to "Comedy",
        "تاريخي" to "History",
        "وثائقي" to "Documentary",
        "رومانسي" to "Romance",
        "موسيقى" to "Music",
        "مغامرة" to "Adventure",
        "خيال علمي" to "Science fiction",
        "فيلم تلفازي" to "TV movie",
        "أوبرا صابونية" to "Soap opera",
        "واقع" to "Reality",
        "قصير" to "Short films",
        "أطفال" to "Kids",
        "إثارة" to "Thriller",
        "سيرة ذاتية" to "Biography",
        "حرب" to "War",
        "رياضة" to "Sports",
    )

    /**
     * Applied with find, so surrounding text is ignored and only the year is kept; the year must
     * be exactly four ASCII digits.
     */
    private val ramadan = Regex("مسلسلات رمضان ([0-9]{4})")
    /**
     * Accepts ASCII or Arabic-Indic digits, with optional whitespace between the word and the
     * number.
     */
    private val numberedLabel = Regex("(الموسم|موسم|الحلقة|حلقة|سيرفر)\\s*([0-9٠-٩]+)")

    /**
     * A known facet key wins over the value text; any other key falls back to label, which repeats
     * the language check.
     */
    fun channelCategory(value: String, key: String): String {
        if (LocalizedStrings.language != "en") return value
        return when (key) {
            "facet:movies" -> "Movies"
            "facet:drama" -> "Drama"
            "facet:sports" -> "Sports"
            "facet:news" -> "News"
            "facet:kids" -> "Kids"
            "facet:music" -> "Music"
            "facet:religion" -> "Religion"
            "facet:documentary" -> "Documentaries"
            "facet:cooking" -> "Cooking"
            else -> label(value)
        }
    }

    /**
     * Uppercasing with Locale.ROOT lets lowercase codes match the ISO set; only listed codes get
     * the English name, and unknown codes or non-English languages go through label.
     */
    fun country(value: String, code: String): String {
        val normalizedCode = code.uppercase(Locale.ROOT)
        if (LocalizedStrings.language == "en" && normalizedCode in isoCountries) {
            val english = Locale("", normalizedCode).getDisplayCountry(Locale.ENGLISH)
            return if (!english.isBlank()) english else value
        }
        return label(value)
    }

    /**
     * Checks run in order: exact table, then Ramadan pattern, then numbered pattern. When nothing
     * matches, the original untrimmed value is returned.
     */
    fun label(value: String): String {
        if (LocalizedStrings.language != "en") return value
        val normalized = value.trim()
        englishLabels[normalized]?.let { return it }
        ramadan.find(normalized)?.let { match ->
            return "Ramadan series ${match.groupValues[1]}"
        }
        // Only the matched kind and number survive, so "مسلسل الحلقة ١٢" yields kind Episode, and
        // ١ and ٢ pass through Character.digit to become "Episode 12".
        numberedLabel.find(normalized)?.let { match ->
            val kind = when (match.groupValues[1]) {
                "الموسم", "موسم" -> "Season"
                "الحلقة", "حلقة" -> "Episode"
                else -> "Server"
            }
            // Arabic-Indic digits become ASCII digits
            val number = match.groupValues[2]
                .map { Character.digit(it, 10) }
                .joinToString("")
            return "$kind $number"
        }
        return value
    }

    /**
     * In English, titleEn is used unless it is blank, in which case title goes through country. A
     * blank result in either language becomes the untitled string.
     */
    fun section(section: HomeSection): String = if (LocalizedStrings.language == "en") {
        section.titleEn.ifBlank { country(section.title, section.countryCode) }
    } else {
        section.title
    }.ifBlank {
        LocalizedStrings.getString(R.string.untitled)
    }

    /**
     * Lazy, so the ISO country list is built once, on the first call to country.
     */
    private val isoCountries: Set<String> by lazy { Locale.getISOCountries().toSet() }
}
