/*
 * Groups match rows from several providers into single fixtures and builds a paged day view from
 * them. Team and competition labels are compared through name(), which folds Unicode and Arabic
 * spelling variants, and teamKey then applies the alias table. merge sorts rows by provider rank,
 * clusters them with sameFixture, and fills each cluster's representative from its members. page
 * counts competitions, filters by league, and splits live rows from a paged list of non-live rows.
 */
package com.garvenix.orgs.data.model

import java.text.Normalizer
import java.util.Locale

object UnifiedMatches {

    // Team-name aliases (normalised spelling variant → canonical spelling).
    // Applied after normalisation so spelling variants still resolve to the same key.
    private val teamAliases = mapOf(
        "توتنهام" to "توتنهامهوتسبر",          // Tottenham Hotspur
        "نيوكاسل" to "نيوكاسليونايتد",        // Newcastle United
        "راسينجسانتاندير" to "راسينغسانتاندير", // Racing Santander
        "لاكورونيا" to "ديبورتيفولاكورونيا",      // Deportivo La Coruña
        "نوتنجهامفورست" to "نوتينغهامفورست",   // Nottingham Forest
        "مانسيتي" to "مانشسترسيتي",           // Manchester City
        "باريس" to "باريسسانجيرمان",          // Paris Saint-Germain
        "الترجيالتونسي" to "الترجي",
        "السكةالحديدمودرن" to "السكةالحديد",
        "غلطةسراي" to "جلطةسراي",             // Galatasaray
        "اميدسبورتيف" to "امدسبور",            // Amed SK
        "التشيك" to "جمهوريةالتشيك",          // Czech Republic
        "بيلاروسيا" to "روسياالبيضاء",         // Belarus
        "فرايبورج" to "فرايبورغ",             // SC Freiburg
        "اولمبيكمارسيليا" to "مارسيليا",       // Olympique de Marseille
        "ايزدالكمار" to "الكمار",
        "اولمبيكليون" to "ليون",               // Lyon
        "ستراسبورج" to "ستراسبورغ",            // RC Strasbourg
        "ديبورتيفوالافيس" to "الافيس",          // Deportivo Alavés
        "حسنيةاغادير" to "حسنيةاكادير",        // Hassania Agadir
    )

    /**
     * match is the merged representative; members holds every clustered row in provider-priority
     * order.
     */
    data class Group(val match: Match, val members: List<Match>)

    /** Canonical key for a team label, folding known spelling variants together. */
    private fun teamKey(s: String): String {
        val n = name(s)
        // The lookup uses the normalised form, so alias keys must already be written in name()
        // output form.
        return teamAliases[n] ?: n
    }

    /**
     * True when two rows are the same fixture: either the same non-blank id and
     * key, or the same order-independent team pair. [windowedSchedule] does not
     * change the comparison.
     */
    fun sameFixture(a: Match, b: Match, windowedSchedule: Boolean = false): Boolean {
        // Rows that share an id and key match even when their team labels differ.
        if (a.id.isNotBlank() && a.id == b.id && a.key == b.key) return true
        val ta = teams(a) ?: return false
        return ta == teams(b)
    }

    /** Order-independent home/away pair so swapped home/away labels still match. */
    private fun teams(m: Match): Pair<String, String>? {
        val h = teamKey(m.homeLabel)
        val a = teamKey(m.awayLabel)
        // Labels shorter than two characters after normalising, or identical home and away keys,
        // give null, so such rows only match by id.
        if (h.length < 2 || a.length < 2 || h == a) return null
        // For example, ("b","a") and ("a","b") both become ("a","b").
        return if (h < a) h to a else a to h
    }

    fun merge(values: List<Match>, windowedSchedule: Boolean = false): List<Group> {
        // distinctBy keeps the first row per (id, key) pair in input order. sortedBy is stable, so
        // rows with the same rank keep that order, and rows with the lowest rank value come first.
        val uniq = values
            .distinctBy { it.id to it.key }
            .sortedBy { LiveProviderPriority.rank(LiveProviderPriority.matchProvider(it.id)) }
        val clusters = mutableListOf<MutableList<Match>>()
        for (m in uniq) {
            // Each row is compared only against the first row of each cluster.
            val same = clusters.filter { sameFixture(it.first(), m, windowedSchedule) }
            // A row that matches no cluster, or matches two or more, starts a new cluster.
            if (same.size == 1) same.first().add(m) else clusters.add(mutableListOf(m))
        }
        return clusters.map { g ->
            val rep = g.first()
            // The representative is the cluster's first, highest-priority row. Competition and
            // channel come from the first member with a non-blank value, and a channel of "-"
            // counts as blank. The group is live only if the representative is unfinished and some
            // member is live and unfinished. Clusters are never empty, so maxOf cannot throw.
            Group(
                // Missing logos are taken from a member with the same team label.
                match = rep.copy(
                    homeLogo = rep.homeLogo.takeIf { it.isNotBlank() }
                        ?: g.firstOrNull { name(it.homeLabel) == name(rep.homeLabel) && it.homeLogo.isNotBlank() }
                            ?.homeLogo.orEmpty(),
                    awayLogo = rep.awayLogo.takeIf { it.isNotBlank() }
                        ?: g.firstOrNull { name(it.awayLabel) == name(rep.awayLabel) && it.awayLogo.isNotBlank() }
                            ?.awayLogo.orEmpty(),
                    competition = g.firstNotNullOfOrNull { it.competition.takeIf { s -> s.isNotBlank() } }.orEmpty(),
                    channel = g.firstNotNullOfOrNull { it.channel.takeIf { s -> s.isNotBlank() && s != "-" } }.orEmpty(),
                    live = !rep.finished && g.any { it.live && !it.finished },
                    hasStream = g.any { it.hasStream },
                    viewers = g.maxOf { it.viewers },
                ),
                members = g.toList(),
            )
        }
    }

    /**
     * Normalised comparison key: NFKC, lower case, alef variants folded, final
     * alef maksura as yeh, Arabic-Indic digits as ASCII digits, and only letters
     * and digits kept (tatweel dropped).
     */
    fun name(value: String) = buildString {
        // NFKC runs before lower-casing, so compatibility forms are folded first.
        for (c in Normalizer.normalize(value, Normalizer.Form.NFKC).lowercase(Locale.ROOT)) {
            when {
                c in "أإآٱ" -> append('ا')
                c == 'ى' -> append('ي')
                c in '\u0660'..'\u0669' -> append('0' + (c - '\u0660'))
                c in '\u06F0'..'\u06F9' -> append('0' + (c - '\u06F0'))
                // Everything else is dropped, so "Real Madrid C.F." becomes "realmadridcf".
                c != '\u0640' && c.isLetterOrDigit() -> append(c)
            }
        }
    }

    /**
     * Build one page for a day.
     * The league rail always lists every competition in [rows]; a blank or "all"
     * [league] applies no competition filter. Live matches are returned apart,
     * and the page itself holds only non-live matches.
     */
    fun page(
        day: String,
        rows: List<Match>,
        offset: Int,
        limit: Int,
        league: String,
    ): FootballPage {
        // Competitions rail - every competition with its match count
        val candidates = buildList {
            // groupBy keeps first-seen order, and all rows with a blank competition share the key
            // "".
            val compets = rows.groupBy { name(it.competition) }
            // The display label comes from the first row in each group, and the count is that
            // group's size.
            for ((key, ms) in compets) add(MatchLeague(key, ms.first().competition, key, ms.size))
        }

        // Filter
        val pool = when {
            // The rail is built from all rows before this filter runs, so it is never narrowed by
            // the chosen league.
            league.isBlank() || league == "all" -> rows
            else -> rows.filter { name(it.competition) == name(league) }
        }

        val notLive = pool.filter { m -> !m.live }
        val safeOffset = offset.coerceAtLeast(0)
        // A limit of 0 becomes 1 and 500 becomes 100; a negative offset becomes 0.
        val safeLimit = limit.coerceIn(1, 100)
        // Live rows are returned in full and are never paged.
        val liveMatches = pool.filter { m -> m.live }
        val page = notLive.drop(safeOffset).take(safeLimit)
        // With offset 20, limit 10 and 35 non-live rows, 30 < 35, so hasMore is true.
        val hasMore = safeOffset + safeLimit < notLive.size
        return FootballPage(
            day = day,
            leagues = candidates,
            live = liveMatches,
            items = page,
            hasMore = hasMore,
            total = notLive.size,
        )
    }
}
