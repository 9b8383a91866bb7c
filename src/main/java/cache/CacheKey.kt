package cache

/** The key a cached file is stored under, as the image library keys its disk cache. */
typealias CacheKey = com.bumptech.glide.load.Key
