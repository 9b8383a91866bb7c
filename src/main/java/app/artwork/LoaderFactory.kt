/*
 * Every build call returns a new ArtworkLoaderFactory, and nothing is kept here between calls.
 */
package app.artwork

import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream

/**
 * Glide model loader factory for artwork requests.
 */
class LoaderFactory : ModelLoaderFactory<GlideUrl, InputStream> {
    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
        return ArtworkLoaderFactory()
    }

    /**
     * The factory holds no resources, so there is nothing to release.
     */
    override fun teardown() {}
}
