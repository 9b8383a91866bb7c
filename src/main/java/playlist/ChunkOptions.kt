package playlist

/** The previous load of the same media playlist, whose entries a new load may keep. */
class ChunkOptions(@JvmField val entries: List<String>)
