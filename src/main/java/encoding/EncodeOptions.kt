package encoding

/** The options an image load runs with, as the image library holds them. */
typealias EncodeOptions = com.bumptech.glide.load.Options
