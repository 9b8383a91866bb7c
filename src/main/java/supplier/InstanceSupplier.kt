package supplier

/** Makes a new instance of what it supplies on each call. */
interface InstanceSupplier {
    fun create(): Any?
}
