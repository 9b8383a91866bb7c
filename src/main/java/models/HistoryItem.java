package models;

/** A title of the older app's watch history; stored as the favorites are. */
public class HistoryItem extends FavoriteItem {
    public HistoryItem(String name, String image, String url, String zid) {
        super(name, image, url, zid);
    }
}
