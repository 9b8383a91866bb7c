package app.remote

/** A value fetched from the remote side. */
interface FetchedValue
