package model;

/**
 * An entry of RO's episode screen: as hc.EpisodeItem's (title, url, name, image, detailUrl,
 * poster), with the title's genres, year, episode count, type and description.
 */
public class EpisodeItem extends hc.EpisodeItem {
    public final String genres;
    public final String year;
    public final String episodeCount;
    public final String description;

    public EpisodeItem(String title, String url, String name, String image, String detailUrl, String poster,
                       String genres, String year, String episodeCount, String type, String description) {
        super(title, url, name, image, detailUrl, poster, type);
        this.genres = genres;
        this.year = year;
        this.episodeCount = episodeCount;
        this.description = description;
    }

    /** SO's server screen reads the episode's sources from this JSON list ({"url": ...} each). */
    public String jsonSource;

    public EpisodeItem(String title, String url, String name, String image, String detailUrl, String poster,
                       String genres, String year, String episodeCount, String type, String description, String jsonSource) {
        this(title, url, name, image, detailUrl, poster, genres, year, episodeCount, type, description);
        this.jsonSource = jsonSource;
    }
}
