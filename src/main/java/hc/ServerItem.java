package hc;

/**
 * One playable source of an episode: the link handed to the player, the label shown, the episode
 * and title names, and the page the link came from (sent on as the referer).
 */
public class ServerItem {
    public final String url;
    public final String label;
    public final String episode;
    public final String name;
    public final String detailUrl;
    public final String referer;

    public ServerItem(String url, String label, String episode, String name, String detailUrl, String referer) {
        this.url = url;
        this.label = label;
        this.episode = episode;
        this.name = name;
        this.detailUrl = detailUrl;
        this.referer = referer;
    }
}
