package app.versions

/** One library and its version, as a user agent names them. */
class VersionEntry(@JvmField val name: String, @JvmField val version: String) {
    override fun toString(): String = "$name/$version"
}
