package hc;

/**
 * One entry of a site's episode list: the label shown, the page of the episode and the title it
 * belongs to, with the poster and the title's detail page kept for the screens after it.
 */
public class EpisodeItem {
    public final String title;
    public final String url;
    public final String name;
    public final String image;
    public final String detailUrl;
    public final String poster;
    public final String type;

    public EpisodeItem(String title, String url, String name, String image, String detailUrl, String poster, String type) {
        this.title = title;
        this.url = url;
        this.name = name;
        this.image = image;
        this.detailUrl = detailUrl;
        this.poster = poster;
        this.type = type;
    }

    public EpisodeItem(String title, String url, String name, String image, String detailUrl, String poster) {
        this(title, url, name, image, detailUrl, poster, null);
    }

    /** An entry that also keeps the title's season page (extra); the season page is not shown. */
    public EpisodeItem(String title, String url, String name, String image, String detailUrl, String extra, String poster, String type) {
        this(title, url, name, image, detailUrl, poster, type);
    }

    /** A title's single entry (a movie): its page, name and poster, labelled with the name. */
    public EpisodeItem(String url, String name, String image, String detailUrl, String poster) {
        this(name, url, name, image, detailUrl, poster, null);
    }
}
