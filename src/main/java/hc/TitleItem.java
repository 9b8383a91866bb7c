package hc;

/**
 * One card of a site's category or search grid: title, poster, the title's page and the type
 * text ("1" series, "2" movie) its info screen reads.
 */
public class TitleItem {
    public final String title;
    public final String image;
    public final String link;
    public final String type;

    public TitleItem(String title, String image, String link, String type) {
        this.title = title;
        this.image = image;
        this.link = link;
        this.type = type;
    }
}
