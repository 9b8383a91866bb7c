package models;

/**
 * A stored title of the older app's favorites: its name, image, page and its type and site (the
 * site's key is the last "|"-part).
 */
public class FavoriteItem {
    public final String name;
    public final String image;
    public final String url;
    public final String zid;

    public FavoriteItem(String name, String image, String url, String zid) {
        this.name = name;
        this.image = image;
        this.url = url;
        this.zid = zid;
    }

    /** The key of the site the title came from. */
    public final String site() {
        return zid == null ? "" : zid.substring(zid.lastIndexOf('|') + 1);
    }
}
