package hc;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The page rules the sites share: a title card is a link holding a poster image; the info page
 * names its parts by class (story, category, rate, date, time); episodes are the links under
 * ".episodes"; a source is an iframe, video source or ".server" link (or, in a JSON answer, an
 * address among its values).
 */
public final class SitePages {
    private SitePages() {
    }

    public static Document parse(String html, String baseUrl) {
        return Jsoup.parse(html == null ? "" : html, baseUrl == null ? "" : baseUrl);
    }

    /** Cards in page order; the type comes from the link's data-type, "1" (series) when absent. */
    public static List<TitleItem> cards(String html, String baseUrl) {
        ArrayList<TitleItem> out = new ArrayList<>();
        for (Element a : parse(html, baseUrl).select("a[href]:has(img)")) {
            Element img = a.selectFirst("img");
            String image = img.hasAttr("data-src") ? img.absUrl("data-src") : img.absUrl("src");
            Element h = a.selectFirst("h3, .title");
            String title = h != null ? h.text() : img.attr("alt");
            String type = a.hasAttr("data-type") ? a.attr("data-type") : "1";
            out.add(new TitleItem(title, image, a.absUrl("href"), type));
        }
        return out;
    }

    /** Text of the first element matching the selector, "" when none does. */
    public static String text(Document doc, String selector) {
        Element e = doc.selectFirst(selector);
        return e == null ? "" : e.text();
    }

    /** Episode links as (label, page) pairs, for the given title and poster. */
    public static List<EpisodeItem> episodes(String html, String baseUrl, String name, String image, String type) {
        ArrayList<EpisodeItem> out = new ArrayList<>();
        for (Element a : parse(html, baseUrl).select(".episodes a[href]")) {
            out.add(new EpisodeItem(a.text(), a.absUrl("href"), name, image, baseUrl, image, type));
        }
        return out;
    }

    /**
     * Source links of a server page, in page order. A JSON answer gives every address among its
     * string values instead.
     */
    public static List<String> sources(String html, String baseUrl) {
        ArrayList<String> out = new ArrayList<>();
        String trimmed = html == null ? "" : html.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(https?://[^\"\\s]+)\"").matcher(trimmed.replace("\\/", "/"));
            while (m.find()) {
                out.add(m.group(1));
            }
            return out;
        }
        Document doc = parse(html, baseUrl);
        for (Element e : doc.select("iframe[src], video source[src], video[src]")) {
            out.add(e.absUrl("src"));
        }
        for (Element e : doc.select("a.server[href]")) {
            out.add(e.absUrl("href"));
        }
        return out;
    }
}
