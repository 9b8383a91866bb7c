/*
 * Deferred call that reloads the fragment's posters through loadPosters$default, passing the
 * captured animate, refresh and query values, and returns the shared unit value. Mask 2 makes the
 * second parameter take its default value.
 */
package ui.filter;

/**
 * Reloads the fragment's posters with the captured options.
 */
public final class CatalogLoadAction implements kotlin.jvm.functions.Function0<Object> {
    public final FilterFragment fragment;
    public final boolean animate;
    public final boolean refresh;
    public final String query;

    public CatalogLoadAction(FilterFragment fragment, boolean animate, boolean refresh, String query) {
        this.fragment = fragment;
        this.animate = animate;
        this.refresh = refresh;
        this.query = query;
    }

    @Override
    public final Object invoke() {
        boolean z = this.refresh;
        String str = this.query;
        this.fragment.loadPosters(this.animate, false, z, str);
        return kotlin.Unit.INSTANCE;
    }
}
