package app.catalog

import com.garvenix.orgs.data.Library.Progress
import com.garvenix.orgs.data.model.Actor
import com.garvenix.orgs.data.model.Company
import com.garvenix.orgs.data.model.Match
import com.garvenix.orgs.data.model.Poster
import com.garvenix.orgs.data.model.Slide

/*
 * Signatures of the catalog items a home row draws (HomeAdapter2.sectionSignature): each joins,
 * with "|", the fields its card shows, so two items with equal signatures draw the same card.
 */

fun posterSig(p: Poster): String =
    "${p.id}|${p.type}|${p.title}|${p.titleAr}|${p.titleEn}|${p.label}|${p.sublabel}|${p.year}|" +
        "${p.rating}|${p.imdb}|${p.classification}|${p.image}|${p.cover}"

fun slideSig(s: Slide): String =
    "${s.id}|${s.title}|${s.image}|${s.type}|${s.url}|${s.poster?.let { posterSig(it) }.orEmpty()}"

fun companySig(c: Company): String =
    "${c.id}|${c.name}|${c.nameEn}|${c.nameAr}|${c.image}|${c.count}|${c.movies}|${c.series}"

fun actorSig(a: Actor): String =
    "${a.id}|${a.type}|${a.name}|${a.nameAr}|${a.nameEn}|${a.image}|${a.role}"

fun matchSig(m: Match): String =
    "${m.id}|${m.key}|${m.title}|${m.home}|${m.away}|${m.competition}|${m.round}|${m.channel}|" +
        "${m.time}|${m.status}|${m.live}|${m.score}|${m.viewers}|${m.comments}"

fun historySig(h: Progress): String =
    "${h.id}|${h.type}|${h.title}|${h.image}|${h.ep}|${h.epTitle}|${h.pos}|${h.dur}"
