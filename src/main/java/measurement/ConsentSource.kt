package measurement

/** The kinds of data use a user's consent is recorded for, in the order a consent digest lists them. */
enum class ConsentSource {
    AD_STORAGE,
    ANALYTICS_STORAGE,
    AD_USER_DATA,
    AD_PERSONALIZATION,
}
