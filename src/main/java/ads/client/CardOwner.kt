package ads.client

import android.view.View

/** A screen part with a vertical [content] list inside [scrollView]; TaskRunnable kind 4 scrolls it to a child. */
interface CardOwner {
    val content: View
    val scrollView: View
}
