package app.media

/** Supplies one flag's current value; which flag depends on the instance. */
interface ValueSupplier {
    fun supply(): Any?
}
