package gif

/** A decoded GIF: [data] holds its state, whose frames carry the GIF's bytes. */
class GifImage(@JvmField val data: State) {
    class State(@JvmField val frames: Any?)
}
