/*
 * Resolves a free-form channel label to a fixed reference id by normalising it with
 * LiveProviderPriority.channelIdentity and looking the result up in a static table. The table is
 * built once, lazily, on the first lookup, and is never changed afterwards. reference() does the
 * lookup. matches() builds on it to confirm that a stored id still belongs to a label and that a
 * newly seen title names the same channel. Both methods depend on channelIdentity giving the same
 * key for equivalent labels, so the table's keys must use exactly the form that function returns.
 */
package com.garvenix.orgs.data.model

/**
 * Stateless apart from the lazy table, so callers use it directly as a singleton without any
 * setup.
 */
object CapoReferenceHints {
    /**
     * Returns null when the label cannot be normalised or when its identity has no entry, so
     * callers must treat null as no known reference.
     */
    fun reference(label: String): String? {
        // A label with no identity stops here, before the table is touched.
        val identity = LiveProviderPriority.channelIdentity(label) ?: return null
        // An identity with no key yields null rather than an exception.
        return references[identity]
    }

    /**
     * True only when all three agree: the label's reference equals id, and the label and
     * freshTitle normalise to the same identity. Because id is a non-null String, a null reference
     * never equals it, so unknown labels always give false. With && the identity comparison runs
     * only after the reference matches. For example, if the label's reference equals id but
     * freshTitle normalises to a different identity, the result is false.
     */
    fun matches(label: String, id: String, freshTitle: String): Boolean =
        reference(label) == id && LiveProviderPriority.channelIdentity(label) == LiveProviderPriority.channelIdentity(freshTitle)

    /**
     * Kotlin's default lazy is synchronized, so the map is created at most once, on whichever
     * thread first calls reference or matches.
     */
    private val references by lazy { buildReferences() }

    /**
     * Keys are lowercase letters and digits with no separators, so a lookup hits only when
     * channelIdentity produces that exact form. Values keep their own casing and punctuation and
     * are returned verbatim. If a key is ever repeated in mapOf, the later pair silently replaces
     * the earlier one.
     */
    private fun buildReferences(): Map<String, String> = mapOf(
        "4kurd" to "kabo-4-Kurd",
        "afaqtv" to "kabo-Afaq-TV",
        "africatv3" to "kabo-Africa-TV-3",
        "ahaber" to "kabo-A-Haber",
        "alarabiya" to "kabo-Al-Arabiya",
        "alhiwartv" to "kabo-Alhiwar-TV",
        "alkass1" to "kabo-Alkass-1",
        "alkass2" to "kabo-Alkass-2",
        "alkass3" to "kabo-Alkass-3",
        "alkass4" to "kabo-Alkass-4",
        "alkass5" to "kabo-Alkass-5",
        "alkass6" to "kabo-Alkass-6",
        "alkass7" to "kabo-Alkass-7",
        "alkass8" to "kabo-Alkass-8",
        "almasartv" to "kabo-Al-Masar-TV",
        "alyaumtv" to "kabo-Alyaum-TV",
        "amozhgarytv" to "kabo-Amozhgary-TV",
        "bahrainquran" to "kabo-Bahrain-Quran",
        "bbcarabic" to "kabo-BBC-Arabic",
        "beinenglish1" to "kabo-beIN-English-1",
        "beinenglish2" to "kabo-beIN-English-2",
        "beinenglish3" to "kabo-beIN-English-3",
        "beinfrance1" to "kabo-beIN-France-1",
        "beinfrance2" to "kabo-beIN-France-2",
        "beinfrance3" to "kabo-beIN-France-3",
        "beinmovies2" to "kabo-beIN-Movies-2",
        "beinnews" to "kabo-beIN-News",
        "beinseries2" to "kabo-beIN-Series-2",
        "beinsports" to "kabo-beIN-SPORTS",
        "beinsports1" to "kabo-beIN-SPORTS-1",
        "beinsports2" to "kabo-beIN-SPORTS-2",
        "beinsports3" to "kabo-beIN-SPORTS-3",
        "beinsports4" to "kabo-beIN-SPORTS-4",
        "beinsports5" to "kabo-beIN-SPORTS-5",
        "beinsports6" to "kabo-beIN-SPORTS-6",
        "beinsports7" to "kabo-beIN-SPORTS-7",
        "beinsports8" to "kabo-beIN-SPORTS-8",
        "beinsports9" to "kabo-beIN-SPORTS-9",
        "beinxtra1" to "kabo-beIN-XTRA-1",
        "beurtv" to "kabo-Beur-TV",
        "bfmalpes" to "kabo-BFM-Alpes",
        "bfmalsace" to "kabo-BFM-Alsace",
        "bfmbusiness" to "kabo-BFM-Business",
        "bfmhprovence" to "kabo-BFM-H-Provence",
        "bfmlille" to "kabo-BFM-Lille",
        "bfmlittoral" to "kabo-BFM-Littoral",
        "bfmlyon" to "kabo-BFM-Lyon",
        "bfmmarseille" to "kabo-BFM-Marseille",
        "bfmnice" to "kabo-BFM-Nice",
        "bfmnormandie" to "kabo-BFM-Normandie",
        "bfmparis" to "kabo-BFM-Paris",
        "bfmtoulon" to "kabo-BFM-Toulon",
        "bfmtv" to "kabo-BFM-TV",
        "biptv" to "kabo-Bip-TV",
        "canalplussport" to "kabo-CANAL-SPORT",
        "cnews" to "kabo-CNEWS",
        "cstar" to "kabo-CSTAR",
        "dha" to "kabo-DHA",
        "dubaisports1" to "kabo-Dubai-Sports-1",
        "dubaisports2" to "kabo-Dubai-Sports-2",
        "dubaisports3" to "kabo-Dubai-Sports-3",
        "euronews" to "kabo-Euronews",
        "fashiontv" to "kabo-Fashion-TV",
        "france24" to "kabo-France-24",
        "france3" to "kabo-France-3",
        "france4" to "kabo-France-4",
        "franceinfo" to "kabo-France-Info",
        "fueltv" to "kabo-Fuel-TV",
        "generationstv" to "kabo-Generations-TV",
        "gong" to "kabo-GONG",
        "haberglobal" to "kabo-Haber-Global",
        "halatv" to "kabo-Hala-TV",
        "halktv" to "kabo-Halk-TV",
        "inews" to "kabo-I-News",
        "kaifatv" to "kabo-Kaifa-TV",
        "kto" to "kabo-KTO",
        "kurdistan24" to "kabo-Kurdistan-24",
        "kurdistantv" to "kabo-Kurdistan-TV",
        "kurdmaxmusic" to "kabo-Kurdmax-Music",
        "kurdmaxtv" to "kabo-Kurdmax-TV",
        "kurdsatnews" to "kabo-Kurdsat-News",
        "lbc" to "kabo-LBC",
        "lci" to "kabo-LCI",
        "ln24" to "kabo-LN-24",
        "luxetv" to "kabo-Luxe-TV",
        "mbc1" to "kabo-MBC-1",
        "mbc2" to "kabo-MBC-2",
        "mbc3" to "kabo-MBC-3",
        "mbc4" to "kabo-MBC-4",
        "mbc5" to "kabo-MBC-5",
        "mbcaction" to "kabo-MBC-Action",
        "mbcbollywood" to "kabo-MBC-Bollywood",
        "mbcdrama" to "kabo-MBC-Drama",
        "mbcdramaplus" to "kabo-MBC-Drama-sd-b3f7c085e78c65b3",
        "mbcfm" to "kabo-MBC-FM",
        "mbciraq" to "kabo-MBC-IRAQ",
        "mbcmasr1" to "kabo-MBC-Maser",
        "mbcmasr2" to "kabo-MBC-Masr-2",
        "mbcmasrdrama" to "kabo-MBC-Maser-Drama",
        "mbcmax" to "kabo-MBC-Max",
        "mosaiquefm" to "kabo-Mosaique-FM",
        "nabaatv" to "kabo-Nabaa-TV",
        "nettv" to "kabo-Net-TV-sd-c789d2833b868359",
        "nrjhits" to "kabo-NRJ-Hits",
        "ntv" to "kabo-NTV",
        "ontv" to "kabo-ON-TV",
        "palestinetv" to "kabo-Palestine-TV-sd-afc163d5b8f1782d",
        "panoramafm" to "kabo-Panorama-FM",
        "payamtv" to "kabo-Payam-TV",
        "qaftv" to "kabo-Qaf-TV",
        "rtfrance" to "kabo-RT-France",
        "rudawtv" to "kabo-Rudaw-TV",
        "sportenfrance" to "kabo-Sport-en-France",
        "tbmmtv" to "kabo-TBMM-TV",
        "tele1" to "kabo-Tele1",
        "tf1" to "kabo-TF1",
        "tgrthaber" to "kabo-TGRT-Haber",
        "tivi5monde" to "kabo-Tivi5MONDE",
        "traceurban" to "kabo-Trace-Urban",
        "trt1" to "kabo-TRT-1",
        "trt2" to "kabo-TRT-2",
        "trtavaz" to "kabo-TRT-Avaz",
        "trtbelgesel" to "kabo-TRT-Belgesel",
        "trtcocuk" to "kabo-TRT-Cocuk",
        "trtebailkokul" to "kabo-TRT-EBA-Ilkokul",
        "trtebalise" to "kabo-TRT-EBA-Lise",
        "trthaber" to "kabo-TRT-Haber",
        "trtkurdi" to "kabo-TRT-Kurdi",
        "trtmuzik" to "kabo-TRT-Muzik",
        "trtturk" to "kabo-TRT-Turk",
        "trtworld" to "kabo-TRT-World",
        "tv100" to "kabo-TV100",
        "tv3v" to "kabo-TV3V",
        "tv5mondeinfo" to "kabo-TV5Monde-Info",
        "tv5mondestyle" to "kabo-TV5MONDE-Style",
        "tv78" to "kabo-TV78",
        "tv7colmar" to "kabo-TV7-Colmar",
        "watantv" to "kabo-Watan-TV",
        "weyyakaction" to "kabo-Weyyak-Action",
        "weyyakdrama" to "kabo-Weyyak-Drama",
        "weyyakmix" to "kabo-Weyyak-Mix",
        "weyyaknawaem" to "kabo-Weyyak-Nawaem",
        "yoltv" to "kabo-Yol-TV",
        "zagros" to "kabo-Zagros",
        "zeealwan" to "kabo-Zee-Alwan",
    )
}
