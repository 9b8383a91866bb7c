package models;

/**
 * A title's single entry on the FH episode screen: as hc.EpisodeItem's (url, name, image,
 * detailUrl, poster), with the title's watch page, which the server screen reads as watch_link.
 */
public class EpisodeItem extends hc.EpisodeItem {
    public final String watchLink;

    public EpisodeItem(String url, String name, String image, String detailUrl, String poster, String watchLink) {
        super(url, name, image, detailUrl, poster);
        this.watchLink = watchLink;
    }
}
