/*
 * Merges country entries that refer to the same country into one entry each. Each input is keyed
 * by its trimmed, upper-cased code if that code is in the name table; otherwise the table is
 * searched with its normalized id, then with its normalized title. Entries with no match are
 * grouped by their normalized title, or by their normalized id if the title is blank. Groups keep
 * first-seen order until the final sort by title.
 */
package com.garvenix.orgs.data.remote

import com.garvenix.orgs.data.model.Country
import java.util.LinkedHashMap
import java.util.Locale

object CountryGrouper {
    private val arabicLocale = Locale("ar")

    /**
     * Built on first use. Every alias is stored under its normalized form, so every lookup must
     * normalize its input too. Aliases that normalize alike, such as the two spellings of Oman
     * that differ only by a combining mark, fall into one key.
     */
    private val nameIndex = lazy {
        buildMap {
            fun add(code: String, vararg names: String) {
                names.forEach { put(normalizeArabic(it), code) }
            }
            add("SA", "السعودية", "المملكة العربية السعودية", "Saudi Arabia")
            add("EG", "مصر", "Egypt", "جمهورية مصر العربية")
            add("AE", "الإمارات", "الإمارات العربية المتحدة", "الامارات", "UAE")
            add("KW", "الكويت", "Kuwait")
            add("QA", "قطر", "Qatar")
            add("BH", "البحرين", "Bahrain")
            add("OM", "عمان", "عُمان", "سلطنة عمان", "Oman")
            add("JO", "الأردن", "الاردن", "Jordan")
            add("LB", "لبنان", "Lebanon")
            add("SY", "سوريا", "Syria")
            add("IQ", "العراق", "Iraq")
            add("YE", "اليمن", "Yemen")
            add("LY", "ليبيا", "Libya")
            add("TN", "تونس", "Tunisia")
            add("DZ", "الجزائر", "Algeria")
            add("MA", "المغرب", "Morocco")
            add("SD", "السودان", "Sudan")
            add("TR", "تركيا", "Turkey", "Türkiye", "Turkiye")
            add("ID", "اندونيسيا", "إندونيسيا", "Indonesia")
        }
    }
    private val codeSet = lazy { nameIndex.value.values.toSet() }

    /**
     * Lower-cases the text and strips whitespace, punctuation, tatweel and a range of combining
     * marks. It then folds several Arabic letter variants to one form each, so differently written
     * names compare equal.
     */
    fun normalizeArabic(value: String): String {
        var normalized = value
            .lowercase(Locale.ROOT)
            .replace(Regex("[\\s\\p{Punct}ـ\\u064B-\\u065F]"), "")
        normalized = normalized
            .replace('\u0623', '\u0627')
            .replace('\u0625', '\u0627')
            .replace('\u0622', '\u0627')
            .replace('\u0629', '\u0647')
            .replace('\u0649', '\u064A')
        return normalized
    }

    private fun canonicalName(key: String, members: List<Country>): String {
        // Only real codes can match here, because fallback keys come from normalizeArabic, which
        // lower-cases.
        return if (key.matches(Regex("[A-Z]{2}"))) {
            Locale("", key).getDisplayCountry(arabicLocale)
        } else {
            members.first().title
        }
    }

    fun groupCountries(countries: List<Country>): List<Country> {
        val groups = LinkedHashMap<String, MutableList<Country>>()

        countries.forEach { country ->
            val key = country.code
                .trim()
                .uppercase(Locale.ROOT)
                .takeIf { it in codeSet.value }
                ?: nameIndex.value[normalizeArabic(country.id)]
                ?: nameIndex.value[normalizeArabic(country.title)]
                .orEmpty()

            // Without a known country code, group by the normalized title, then by the normalized id.
            val groupKey = key.ifBlank {
                normalizeArabic(country.title).ifBlank { normalizeArabic(country.id) }
            }

            groups.getOrPut(groupKey) { mutableListOf() }.add(country)
        }

        return groups.map { (key, members) ->
            Country(
                id = members.map { it.id }.distinct().sorted().joinToString(","),
                title = canonicalName(key, members),
                code = if (key.matches(Regex("[A-Z]{2}"))) key else "",
            )
        }.sortedBy { it.title }
    }
}
