package media

/** A request for a decoder's support status: [config] is the format asked about. */
class StatusHolder(@JvmField val config: Any?)
