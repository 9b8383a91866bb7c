package hc;

/**
 * One entry of a site's season picker: the season's label as shown.
 */
public class SeasonItem {
    public final String title;

    public SeasonItem(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
