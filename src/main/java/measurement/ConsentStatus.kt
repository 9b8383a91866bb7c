package measurement

/** Where a consent setting came from; [code] is its character in a consent digest. */
enum class ConsentStatus(@JvmField val code: Char) {
    UNSET('-'),
    MANIFEST('m'),
    API('a'),
    TCF('t'),
    INITIALIZATION('i'),
}
