/*
 * Stand-in for the app's own API server (which can't be had): answers the endpoints that
 * com.garvenix.orgs.data.remote.RemoteRepository calls, on 127.0.0.1, from the data files in the
 * directory it is given (posters.json, home.json, channels.json, notifications.json,
 * companies.json, plans.json). Catalog and search filter the posters, hot ranks them by how often search picked
 * them and by likes, actors are gathered from the posters' casts, posted comments are stored and listed, likes are counted per session
 * (X-KC-Session, else the caller's address).
 *
 * Start: java stubs/server/api/Json.java ... see stubs/server/api/README.md.
 */
package api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unchecked")
public final class ApiServer {
    static final String PREFIX = "/api/";
    private static final int PAGE = 20;
    private static final int HOME_PAGE = 10;

    private final HttpServer server;
    private final List<Map<String, Object>> posters;
    private final List<Map<String, Object>> homeSections;
    private final List<Map<String, Object>> channels;
    private final List<Map<String, Object>> notifications;
    private final List<Map<String, Object>> companies;
    private final List<Map<String, Object>> plans;
    /** voter -> their reports, oldest first. */
    private final Map<String, List<Map<String, Object>>> reports = new HashMap<>();
    private final AtomicLong nextReportId = new AtomicLong(1);
    /** voter -> poster ids on their list, newest first. */
    private final Map<String, List<String>> myLists = new HashMap<>();
    /** poster id -> times a search result was picked. */
    private final Map<String, Integer> selections = new HashMap<>();
    /** "type:id" -> comments in posting order. */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    /** poster id -> (voter -> "like" | "dislike"). */
    private final Map<String, Map<String, String>> reactions = new HashMap<>();
    /** comment id -> (voter -> "like" | "dislike"). */
    private final Map<String, Map<String, String>> commentReactions = new HashMap<>();
    private final AtomicLong nextCommentId = new AtomicLong(1);
    private final Map<String, List<Map<String, Object>>> reviews = new HashMap<>(); // detail
    /** comment or review id -> reactions asked for it (comment/like/). */
    private final Map<String, Integer> reactionsAsked = new HashMap<>();

    public ApiServer(Path dataDir, int port) throws IOException {
        posters = list(dataDir.resolve("posters.json"));
        homeSections = list(dataDir.resolve("home.json"));
        channels = list(dataDir.resolve("channels.json"));
        notifications = list(dataDir.resolve("notifications.json"));
        companies = list(dataDir.resolve("companies.json"));
        plans = list(dataDir.resolve("plans.json"));
        accountData = dataDir; // --- account ---
        versions = Files.exists(dataDir.resolve("versions.json")) ? (Map<String, Object>) Json.parse(Files.readString(dataDir.resolve("versions.json"))) : new HashMap<>();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.createContext(PREFIX + RECEIPTS, this::takeReceipts); // --- report ---
    }

    private static List<Map<String, Object>> list(Path file) throws IOException {
        if (!Files.exists(file)) return new ArrayList<>();
        return new ArrayList<>((List<Map<String, Object>>) Json.parse(Files.readString(file)));
    }

    public ApiServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    /** How many reactions were asked for a comment or review (comment/like/). */
    public synchronized int reactionsAsked(String id) { return reactionsAsked.getOrDefault(id, 0); }

    public int port() { return server.getAddress().getPort(); }

    /** Puts a title (a JSON object) first in the catalog, as when the server gains one: the catalog revision moves on. */
    public synchronized void addPoster(String json) { posters.add(0, (Map<String, Object>) Json.parse(json)); }

    /** The base url the app's route setting takes. */
    public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX; }

    public static void main(String[] args) throws IOException {
        ApiServer s = new ApiServer(Paths.get(args.length > 0 ? args[0] : "stubs/server/api/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8480).start();
        System.out.println("API stand-in at " + s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(PREFIX)) { send(ex, 404, err("not_found")); return; }
            String[] seg = path.substring(PREFIX.length()).replaceAll("/+$", "").split("/");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String voter = ex.getRequestHeaders().getFirst("X-KC-Session");
            if (voter == null || voter.isEmpty()) voter = ex.getRemoteAddress().getAddress().getHostAddress();
            Object answer;
            synchronized (this) {
                answer = route(seg, q, voter);
            }
            if (answer == null) send(ex, 404, err("not_found"));
            else if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
            else send(ex, 200, answer);
        } catch (RuntimeException e) {
            send(ex, 400, err("bad_request"));
        }
    }

    private static final class Refusal {
        final int code; final String error;
        Refusal(int code, String error) { this.code = code; this.error = error; }
    }

    private Object route(String[] seg, Map<String, String> q, String voter) {
        switch (seg[0]) {
            case "home": return home(intParam(q, "offset", 0));
            case "catalog":
                if (seg.length > 1 && seg[1].equals("revision")) return Collections.singletonMap("revision", (Object) revision());
                if (seg.length > 1 && seg[1].equals("facets")) return facets(q.getOrDefault("type", "all"));
                return catalog(q);
            case "reports": return reports(seg.length > 1 ? seg[1] : "", q, voter);
            case "subscription": {
                if (seg.length > 1 && seg[1].equals("plans")) return new ArrayList<Object>(plans);
                if (seg.length > 1 && seg[1].equals("me")) {
                    // No payment can be made here, so every user stands unsubscribed.
                    Map<String, Object> me = new LinkedHashMap<>();
                    me.put("ok", Boolean.TRUE);
                    me.put("subscription", Collections.singletonMap("active", (Object) Boolean.FALSE));
                    me.put("plans", new ArrayList<Object>(plans));
                    return me;
                }
                return null;
            }
            case "mylist": {
                List<String> ids = myLists.computeIfAbsent(voter, k -> new ArrayList<>());
                if (seg.length > 1 && seg[1].equals("toggle")) {
                    String id = q.getOrDefault("id", "");
                    if (byId(posters, id) == null) return new Refusal(404, "no_poster");
                    boolean saved = !ids.remove(id);
                    if (saved) ids.add(0, id);
                    return Collections.singletonMap("saved", (Object) saved);
                }
                List<Object> out = new ArrayList<>();
                for (String id : ids) out.add(summary(byId(posters, id), voter));
                return out;
            }
            case "hot": {
                List<Map<String, Object>> ranked = new ArrayList<>(posters);
                ranked.sort(Comparator.comparingInt((Map<String, Object> p) -> selections.getOrDefault(str(p, "id"), 0)
                        + count(reactions.getOrDefault(str(p, "id"), Collections.emptyMap()), "like")).reversed());
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> p : ranked.subList(0, Math.min(PAGE, ranked.size()))) out.add(summary(p, voter));
                return out;
            }
            case "actors": return page(actors(null), q);
            case "actor": return seg.length > 2 ? page(actorPosters(seg[1], voter), q) : null;
            case "companies": {
                // Each row counts its titles from the posters, as companyDetail lists them: count is movies plus series.
                List<Object> rows = new ArrayList<>();
                for (Map<String, Object> c : companies) {
                    Map<String, Object> detail = (Map<String, Object>) companyDetail(str(c, "id"), voter);
                    long movies = ((List<Object>) detail.get("movies")).size(), series = ((List<Object>) detail.get("series")).size();
                    Map<String, Object> row = new LinkedHashMap<>(c);
                    row.put("count", movies + series);
                    row.put("movies", movies);
                    row.put("series", series);
                    rows.add(row);
                }
                return page(rows, q);
            }
            case "company": return seg.length > 1 ? companyDetail(seg[1], voter) : null;
            case "search": {
                if (seg.length > 1 && seg[1].equals("selected")) {
                    if (byId(posters, q.getOrDefault("id", "")) == null) return new Refusal(404, "no_poster");
                    selections.merge(q.get("id"), 1, Integer::sum);
                    return Collections.singletonMap("ok", (Object) Boolean.TRUE);
                }
                String needle = q.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                if (needle.isEmpty()) return new Refusal(400, "empty_query");
                List<Object> found = new ArrayList<>();
                for (Map<String, Object> p : posters) {
                    if (str(p, "title").toLowerCase(Locale.ROOT).contains(needle)
                            || str(p, "title_en").toLowerCase(Locale.ROOT).contains(needle)) found.add(summary(p, voter));
                }
                List<Object> live = new ArrayList<>();
                for (Map<String, Object> c : channels) {
                    if (str(c, "title").toLowerCase(Locale.ROOT).contains(needle)) live.add(c);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("posters", found);
                out.put("channels", live);
                return out;
            }
            case "poster": {
                Map<String, Object> p = byId(posters, seg.length > 1 ? seg[1] : "");
                if (p == null) return null;
                if (seg.length == 2) return summary(p, voter);
                if (seg[2].equals("episodes")) return episodes(p, q);
                if (seg[2].equals("actors")) return actors(p);
                if (seg[2].equals("seasons")) return new ArrayList<Object>((List<Object>) p.getOrDefault("seasons", Collections.emptyList()));
                if (seg[2].equals("react")) return react(reactions, str(p, "id"), voter, q.getOrDefault("action", "none"));
                return null;
            }
            case "comments": {
                if (seg.length == 1) return commentsFor(q.get("type") + ":" + q.get("id"), voter);
                if (seg[1].equals("add")) return addComment(q, voter);
                if (seg[1].equals("delete")) return deleteComment(q.getOrDefault("comment_id", ""));
                return null;
            }
            case "comment": // CommentLikeRequest: comment/like/ with reaction_mode=set
                if (seg.length > 1 && seg[1].equals("like") && "set".equals(q.get("reaction_mode"))) return reactComment(q.getOrDefault("comment_id", ""), voter, q.getOrDefault("reaction", "none"));
                return null;
            case "channels": {
                String dir = q.getOrDefault("directory", "");
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : channels) if (dir.isEmpty() || dir.equals(str(c, "directory"))) out.add(c);
                return out;
            }
            case "channel": return seg.length > 1 ? byId(channels, seg[1]) : null;
            case "notifications": {
                if (seg.length == 1) return new ArrayList<Object>(notifications);
                if (seg[1].equals("update")) return updateNotification(q.getOrDefault("action", ""), q.getOrDefault("id", ""));
                return null;
            }
            case "reviews": {
                String id = q.getOrDefault("id", "");
                if (byId(posters, id) == null) return null;
                List<Map<String, Object>> list = reviews.computeIfAbsent(id, k -> new ArrayList<>());
                if (seg.length == 1) {
                    List<Object> out = new ArrayList<>();
                    for (Map<String, Object> r : list) out.add(withCounts(r, voter));
                    Collections.reverse(out);
                    return out;
                }
                if (!seg[1].equals("add")) return null;
                int rating;
                try { rating = Integer.parseInt(q.getOrDefault("rating", "0")); } catch (NumberFormatException e) { rating = 0; }
                if (rating < 1 || rating > 5) return new Refusal(422, "bad_rating");
                // One review per voter: a second one replaces the first.
                list.removeIf(r -> voter.equals(r.get("voter")));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", "r" + nextCommentId.getAndIncrement());
                r.put("voter", voter);
                // The signed-in member is recorded, as addComment records a comment's author (the posted id when no one is signed in).
                Map<String, Object> author = signedIn(voter);
                r.put("user_id", author == null ? q.getOrDefault("user_id", "") : str(author, "id"));
                r.put("username", author == null ? "" : str(author, "username"));
                r.put("user", q.getOrDefault("user", ""));
                r.put("rating", (long) rating);
                r.put("badge_label", q.getOrDefault("option", ""));
                r.put("content", q.getOrDefault("content", "").trim());
                r.put("created_ts", System.currentTimeMillis() / 1000);
                list.add(r);
                double sum = 0;
                for (Map<String, Object> x : list) sum += ((Number) x.get("rating")).doubleValue();
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("rating", sum / list.size());
                out.put("count", (long) list.size());
                return out;
            }
            case "recommended": {
                // Titles sharing the most genres with the post, then the best rated; the post itself left out.
                Map<String, Object> self = byId(posters, q.getOrDefault("id", ""));
                if (self == null) return null;
                List<Map<String, Object>> hits = new ArrayList<>();
                Map<Map<String, Object>, Integer> shared = new HashMap<>();
                for (Map<String, Object> p : posters) {
                    if (p == self) continue;
                    int n = 0;
                    for (Object g : (List<Object>) self.getOrDefault("genres", Collections.emptyList())) {
                        if (hasGenre(p, str((Map<String, Object>) g, "title"))) n++;
                    }
                    if (n == 0) continue;
                    shared.put(p, n);
                    hits.add(p);
                }
                hits.sort(Comparator.comparingInt((Map<String, Object> p) -> shared.get(p))
                        .thenComparingDouble(p -> num(p, "rating")).reversed());
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> p : hits.subList(0, Math.min(10, hits.size()))) out.add(summary(p, voter));
                return out;
            }
            // --- end detail ---
            case "user": case "device": case "versions": case "guard": return account(seg, q, voter);
            case "history": {
                if (seg.length > 1 && seg[1].equals("hide")) {
                    String id = q.getOrDefault("id", "");
                    if (id.isEmpty()) return new Refusal(400, "no_id");
                    List<String> hidden = hiddenHistory.computeIfAbsent(voter, k -> new ArrayList<>());
                    if (!hidden.contains(id)) hidden.add(id);
                    return Collections.singletonMap("hidden", (Object) new ArrayList<Object>(hidden));
                }
                return null;
            }
            case "reactions": {
                if (seg.length < 2 || !seg[1].equals("mine")) return null;
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> p : posters) {
                    String mine = reactions.getOrDefault(str(p, "id"), Collections.emptyMap()).get(voter);
                    if (mine != null && !mine.equals("none")) out.add(summary(p, voter));
                }
                return out;
            }
            case "account": return accountPage(seg.length > 1 ? seg[1] : "", q, voter);
            case "points": return points(seg.length > 1 ? seg[1] : "", q, voter);
            case "live": return live(seg, q, voter);
            case "earning": return seg.length > 1 && seg[1].equals("eligibility") ? eligibility(voter) : null;
            case "support": return seg.length > 1 && seg[1].equals("add") ? support(q, voter) : null;
            case "profile": return profile(seg.length > 1 ? seg[1] : "", q, voter);
            case "library": return seg.length > 1 && seg[1].equals("history") ? history(seg, q, voter) : null;
            case "session": return sessions.containsKey(voter) ? Collections.singletonMap("user_id", (Object) sessions.get(voter)) : new Refusal(401, "session_expired");
            case "directory": return directory(seg, q);
            case "matches": return matches(q);
            case "match": return match(seg, q, voter);
            case "engagement": return seg.length > 1 ? engagement(seg[1], q, voter) : null;
            case "auth": return auth(seg, q, voter);
            case "rewards": return rewards(seg.length > 1 ? seg[1] : "", q, voter);
            case "comment_reports": {
                // A report of one comment joins the voter's reports, typed with the sheet's reason.
                String id = q.getOrDefault("comment_id", "");
                Map<String, Object> found = null;
                for (List<Map<String, Object>> list : comments.values()) if (found == null) found = byId(list, id);
                if (found == null) return new Refusal(404, "no_comment");
                if (q.getOrDefault("reason", "").trim().isEmpty()) return new Refusal(422, "no_reason");
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", nextReportId.getAndIncrement());
                r.put("status", "open");
                r.put("type", "comment: " + q.get("reason"));
                r.put("post_id", id);
                r.put("text", q.getOrDefault("text", ""));
                r.put("unread", 0L);
                r.put("thread", new ArrayList<Object>());
                reports.computeIfAbsent(voter, k -> new ArrayList<>()).add(r);
                return r;
            }
            case "community_references": {
                // Suggestions for a comment's @ (kind users: accounts by username or name) or # (works:
                // titles), the query matched case-insensitively anywhere, at most ten.
                String query = q.getOrDefault("q", "").trim().toLowerCase();
                boolean users = "users".equals(q.get("kind"));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> c : users ? new ArrayList<>(this.users.values()) : posters) {
                    String label = users ? str(c, "username") + " " + str(c, "name") : str(c, "title");
                    if (out.size() >= 10 || !label.toLowerCase().contains(query)) continue;
                    Map<String, Object> r = new LinkedHashMap<>();
                    r.put("type", users ? "user" : "poster");
                    r.put("id", str(c, "id"));
                    r.put("name", str(c, "name"));
                    r.put("username", str(c, "username"));
                    r.put("title", str(c, "title"));
                    r.put("image", str(c, "image"));
                    r.put("kind", users ? "user" : str(c, "type"));
                    out.add(r);
                }
                return out;
            }
            case "ad_center_api.php": return adCenter(q);
            case "extractor.php": return extractor(q.get("url")); // --- extractor ---
            default: return null;
        }
    }

    private Object reports(String action, Map<String, String> q, String voter) {
        List<Map<String, Object>> mine = reports.computeIfAbsent(voter, k -> new ArrayList<>());
        if (action.isEmpty()) return new ArrayList<Object>(mine);
        if (action.equals("add")) {
            // A title or a live channel (the channel screen's report) may be reported.
            if (byId(posters, q.getOrDefault("post_id", "")) == null && byId(channels, q.getOrDefault("post_id", "")) == null) return new Refusal(404, "no_poster");
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", nextReportId.getAndIncrement());
            r.put("status", "open");
            r.put("type", q.getOrDefault("reason", ""));
            r.put("post_id", q.get("post_id"));
            r.put("text", q.getOrDefault("text", ""));
            r.put("unread", 0L);
            r.put("thread", new ArrayList<Object>());
            mine.add(r);
            return r;
        }
        Map<String, Object> r = byId(mine, q.getOrDefault("id", ""));
        if (r == null) return new Refusal(404, "no_report");
        if (action.equals("seen")) {
            r.put("unread", 0L);
            return r;
        }
        if (action.equals("reply")) {
            String body = q.getOrDefault("body", "").trim();
            if (body.isEmpty() || "closed".equals(r.get("status"))) return new Refusal(422, "reply_refused");
            List<Object> thread = (List<Object>) r.get("thread");
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", (long) thread.size() + 1);
            m.put("sender", "user");
            m.put("body", body);
            thread.add(m);
            r.put("last", body);
            r.put("last_sender", "user");
            return r;
        }
        return null;
    }

    /** Genres, countries and years found among the posters of the type, years newest first. */
    private Object facets(String type) {
        Map<String, Object> genres = new LinkedHashMap<>();
        Map<String, Object> countries = new LinkedHashMap<>();
        List<Long> years = new ArrayList<>();
        for (Map<String, Object> p : posters) {
            if (!type.equals("all") && !type.equals(str(p, "type"))) continue;
            for (Object g : (List<Object>) p.getOrDefault("genres", Collections.emptyList())) genres.putIfAbsent(str((Map<String, Object>) g, "id"), g);
            for (Object c : (List<Object>) p.getOrDefault("countries", Collections.emptyList())) countries.putIfAbsent(str((Map<String, Object>) c, "id"), c);
            long year = (long) num(p, "year");
            if (year > 0 && !years.contains(year)) years.add(year);
        }
        years.sort(Collections.reverseOrder());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("genres", new ArrayList<>(genres.values()));
        out.put("countries", new ArrayList<>(countries.values()));
        out.put("years", new ArrayList<Object>(years));
        return out;
    }

    private String revision() {
        return "r" + posters.size() + "-" + homeSections.size();
    }

    /** The cast of one poster, or every actor of every poster (first appearance wins) for null. */
    private List<Object> actors(Map<String, Object> only) {
        Map<String, Object> seen = new LinkedHashMap<>();
        for (Map<String, Object> p : only != null ? Collections.singletonList(only) : posters) {
            for (Object a : (List<Object>) p.getOrDefault("actors", Collections.emptyList())) {
                seen.putIfAbsent(str((Map<String, Object>) a, "id"), a);
            }
        }
        return new ArrayList<>(seen.values());
    }

    private List<Object> actorPosters(String actorId, String voter) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> p : posters) {
            for (Object a : (List<Object>) p.getOrDefault("actors", Collections.emptyList())) {
                if (actorId.equals(str((Map<String, Object>) a, "id"))) { out.add(summary(p, voter)); break; }
            }
        }
        return out;
    }

    /** {"items", "has_more"} from page (1-based, PAGE a page) or offset and limit. */
    private static Object page(List<Object> all, Map<String, String> q) {
        int limit = Math.max(1, intParam(q, "limit", PAGE));
        int from = q.containsKey("offset") ? Math.max(0, intParam(q, "offset", 0)) : (Math.max(1, intParam(q, "page", 1)) - 1) * limit;
        from = Math.min(from, all.size());
        int to = Math.min(all.size(), from + limit);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", new ArrayList<>(all.subList(from, to)));
        out.put("has_more", to < all.size());
        return out;
    }

    private Object home(int offset) {
        List<Object> out = new ArrayList<>();
        int end = Math.min(homeSections.size(), offset + HOME_PAGE);
        for (int i = Math.max(0, offset); i < end; i++) {
            Map<String, Object> s = new LinkedHashMap<>(homeSections.get(i));
            List<Object> items = new ArrayList<>();
            for (Object id : (List<Object>) s.getOrDefault("ids", Collections.emptyList())) {
                Map<String, Object> p = byId(posters, String.valueOf(id));
                if (p != null) items.add(summary(p, ""));
            }
            s.remove("ids");
            s.put("posters", items);
            out.add(s);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("sections", out);
        page.put("next_offset", end < homeSections.size() ? (Object) (long) end : null);
        page.put("revision", revision());
        return page;
    }

    private Object catalog(Map<String, String> q) {
        String type = q.getOrDefault("type", "all");
        String genre = q.getOrDefault("genre", "all");
        String country = q.getOrDefault("country", "");
        // A country's titles come as type "country" with the country in genre (QuickBrowseActivity.openFilteredPosters).
        if (type.equals("country")) { country = genre; type = "all"; genre = "all"; }
        String needle = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
        // The filter panel's type on the movies and series pages (FilterPanel.setType): a title is a movie or a serie by its type.
        String work = q.getOrDefault("work", "");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> p : posters) {
            if (!work.isEmpty() && !str(p, "type").replace("anime_series", "serie").replace("anime_movie", "movie").equals(work)) continue;
            // "poster" (a section of any kind) and genre "0" (the chip of every genre) filter nothing, as the app sends them.
            if (!type.isEmpty() && !type.equals("all") && !type.equals("poster") && !type.equals(str(p, "type"))) continue;
            if (!genre.isEmpty() && !genre.equals("all") && !genre.equals("0") && !hasGenre(p, genre)) continue;
            if (!country.isEmpty() && !hasEntry(p, "countries", country)) continue;
            if (!needle.isEmpty() && !str(p, "title").toLowerCase(Locale.ROOT).contains(needle)) continue;
            hits.add(p);
        }
        String sort = q.getOrDefault("sort", "");
        if (sort.equals("year")) hits.sort(Comparator.comparingDouble((Map<String, Object> p) -> num(p, "year")).reversed());
        else if (sort.equals("rating")) hits.sort(Comparator.comparingDouble((Map<String, Object> p) -> num(p, "rating")).reversed());
        else if (sort.equals("title")) hits.sort(Comparator.comparing((Map<String, Object> p) -> str(p, "title")));
        int page = Math.max(1, intParam(q, "page", 1)), size = Math.max(1, intParam(q, "limit", PAGE));
        int from = Math.min(hits.size(), (page - 1) * size);
        return new ArrayList<Object>(hits.subList(from, Math.min(hits.size(), from + size)));
    }

    private static boolean hasGenre(Map<String, Object> p, String genre) {
        for (Object g : (List<Object>) p.getOrDefault("genres", Collections.emptyList())) {
            Map<String, Object> m = (Map<String, Object>) g;
            if (genre.equals(str(m, "title")) || genre.equals(String.valueOf(m.get("id")).replace(".0", ""))) return true;
        }
        return false;
    }

    private Map<String, Object> summary(Map<String, Object> p, String voter) {
        Map<String, Object> out = new LinkedHashMap<>(p);
        out.remove("seasons");
        out.remove("actors");
        Map<String, String> votes = reactions.getOrDefault(str(p, "id"), Collections.emptyMap());
        out.put("likes_count", (long) count(votes, "like"));
        out.put("dislikes_count", (long) count(votes, "dislike"));
        out.put("user_reaction", votes.getOrDefault(voter, "none"));
        return out;
    }

    private Object episodes(Map<String, Object> p, Map<String, String> q) {
        List<Map<String, Object>> seasons = (List<Map<String, Object>>) p.getOrDefault("seasons", Collections.emptyList());
        if (seasons.isEmpty()) return new Refusal(404, "no_episodes");
        Map<String, Object> season = seasons.get(0);
        // A look-up ("lookup") without a season finds the season holding the episode q names, and
        // its page starts at that episode.
        boolean lookup = "1".equals(q.get("lookup"));
        if (lookup && !q.containsKey("season")) {
            for (Map<String, Object> s : seasons) {
                for (Object e : (List<Object>) s.getOrDefault("episodes", Collections.emptyList())) {
                    if (str((Map<String, Object>) e, "id").equals(q.getOrDefault("q", ""))) season = s;
                }
            }
        }
        if (q.containsKey("season")) {
            season = null;
            for (Map<String, Object> s : seasons) if (String.valueOf((long) num(s, "id")).equals(q.get("season"))) season = s;
            if (season == null) return new Refusal(404, "no_season");
        }
        List<Object> eps = new ArrayList<>((List<Object>) season.getOrDefault("episodes", Collections.emptyList()));
        boolean asc = !"desc".equals(q.get("order"));
        if (!asc) Collections.reverse(eps);
        int offset = Math.max(0, intParam(q, "offset", 0));
        int target = -1;
        String wanted = q.getOrDefault("q", "");
        for (int i = 0; i < eps.size() && !wanted.isEmpty(); i++) {
            if (wanted.equals(str((Map<String, Object>) eps.get(i), "id"))) target = i;
        }
        if (target >= 0) offset = lookup ? target : target / PAGE * PAGE;
        List<Object> seasonList = new ArrayList<>();
        for (Map<String, Object> s : seasons) {
            Map<String, Object> head = new LinkedHashMap<>(s);
            head.put("count", (long) ((List<Object>) head.getOrDefault("episodes", Collections.emptyList())).size());
            head.remove("episodes");
            seasonList.add(head);
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("schema", 1L);
        page.put("seasons", seasonList);
        page.put("season", (long) num(season, "id"));
        page.put("total", (long) eps.size());
        page.put("offset", (long) offset);
        page.put("size", (long) PAGE);
        page.put("order", asc ? "asc" : "desc");
        page.put("target_position", (long) (target < 0 ? -1 : target - offset));
        page.put("episodes", new ArrayList<>(eps.subList(Math.min(offset, eps.size()), Math.min(eps.size(), offset + PAGE))));
        return page;
    }

    private static Map<String, Object> react(Map<String, Map<String, String>> table, String id, String voter, String action) {
        Map<String, String> votes = table.computeIfAbsent(id, k -> new HashMap<>());
        if (action.equals("like") || action.equals("dislike")) {
            // Sending the reaction one already holds takes it back.
            if (action.equals(votes.get(voter))) votes.remove(voter); else votes.put(voter, action);
        } else if (action.equals("none")) {
            votes.remove(voter);
        } else {
            return Collections.singletonMap("error", (Object) "bad_action");
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("liked", "like".equals(votes.get(voter)));
        out.put("disliked", "dislike".equals(votes.get(voter)));
        out.put("likes", (long) count(votes, "like"));
        out.put("dislikes", (long) count(votes, "dislike"));
        return out;
    }

    private Object commentsFor(String key, String voter) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : comments.getOrDefault(key, Collections.emptyList())) {
            if (c.get("parent_id") == null) out.add(withReplies(key, c, voter));
        }
        Collections.reverse(out);
        return out;
    }

    private Map<String, Object> withReplies(String key, Map<String, Object> c, String voter) {
        Map<String, Object> out = withCounts(c, voter);
        List<Object> replies = new ArrayList<>();
        for (Map<String, Object> r : comments.get(key)) {
            if (str(c, "id").equals(r.get("parent_id"))) replies.add(withCounts(r, voter));
        }
        out.put("replies", replies);
        return out;
    }

    private Map<String, Object> withCounts(Map<String, Object> c, String voter) {
        Map<String, Object> out = new LinkedHashMap<>(c);
        out.remove("parent_id");
        out.remove("key");
        Map<String, String> votes = commentReactions.getOrDefault(str(c, "id"), Collections.emptyMap());
        out.put("likes", (long) count(votes, "like"));
        out.put("dislikes", (long) count(votes, "dislike"));
        out.put("my_reaction", votes.getOrDefault(voter, "none"));
        out.put("liked", "like".equals(votes.get(voter)));
        return out;
    }

    private Object addComment(Map<String, String> q, String voter) {
        String content = q.getOrDefault("content", "").trim();
        if (content.isEmpty()) return new Refusal(422, "empty_comment");
        String key = q.getOrDefault("type", "poster") + ":" + q.getOrDefault("id", "");
        List<Map<String, Object>> list = comments.computeIfAbsent(key, k -> new ArrayList<>());
        String editId = q.get("edit_id");
        if (editId != null && !editId.isEmpty()) {
            Map<String, Object> c = byId(list, editId);
            // An edit may name the comment alone: look for it under every title then.
            for (List<Map<String, Object>> other : comments.values()) if (c == null) c = byId(other, editId);
            if (c == null) return new Refusal(404, "no_comment");
            c.put("content", content);
            return withCounts(c, "");
        }
        String parent = q.get("parent_id");
        if (parent != null && !parent.isEmpty() && byId(list, parent) == null) return new Refusal(404, "no_parent");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", String.valueOf(nextCommentId.getAndIncrement()));
        c.put("key", key);
        c.put("parent_id", parent == null || parent.isEmpty() ? null : parent);
        // The author's id and handle come from the session, as a real server records them (the name too when the post names none).
        Map<String, Object> author = signedIn(voter);
        c.put("user", q.getOrDefault("user", author == null ? "" : str(author, "name")));
        c.put("user_id", author == null ? "" : str(author, "id"));
        c.put("username", author == null ? "" : str(author, "username"));
        c.put("content", content);
        c.put("image", q.getOrDefault("image", ""));
        c.put("created_ts", System.currentTimeMillis() / 1000);
        list.add(c);
        return withCounts(c, "");
    }

    private Object deleteComment(String id) {
        for (List<Map<String, Object>> list : comments.values()) {
            Map<String, Object> c = byId(list, id);
            if (c != null) {
                list.removeIf(r -> r == c || id.equals(r.get("parent_id")));
                return Collections.singletonMap("deleted", (Object) id);
            }
        }
        return new Refusal(404, "no_comment");
    }

    private Object reactComment(String id, String voter, String reaction) {
        reactionsAsked.merge(id, 1, Integer::sum);
        // A review is a comment with a rating: its like is taken the same way.
        List<List<Map<String, Object>>> lists = new ArrayList<>(comments.values());
        lists.addAll(reviews.values());
        for (List<Map<String, Object>> list : lists) {
            Map<String, Object> c = byId(list, id);
            if (c != null) {
                react(commentReactions, id, voter, reaction);
                return withCounts(c, voter);
            }
        }
        return new Refusal(404, "no_comment");
    }

    private Object updateNotification(String action, String id) {
        switch (action) {
            case "read":
            case "delete": {
                Map<String, Object> n = byId(notifications, id);
                if (n == null) return new Refusal(404, "no_notification");
                if (action.equals("read")) n.put("is_read", true); else notifications.remove(n);
                break;
            }
            case "read_all": for (Map<String, Object> n : notifications) n.put("is_read", true); break;
            case "clear": notifications.clear(); break;
            default: return new Refusal(400, "bad_action");
        }
        return Collections.singletonMap("ok", (Object) Boolean.TRUE);
    }

    private static int count(Map<String, String> votes, String kind) {
        int n = 0;
        for (String v : votes.values()) if (v.equals(kind)) n++;
        return n;
    }

    private static Map<String, Object> byId(List<Map<String, Object>> list, String id) {
        for (Map<String, Object> m : list) if (str(m, "id").equals(id)) return m;
        return null;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
        return v == null ? "" : String.valueOf(v);
    }

    private static double num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try { return Integer.parseInt(q.getOrDefault(key, String.valueOf(def))); } catch (NumberFormatException e) { return def; }
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, Object> err(String error) {
        return Collections.singletonMap("error", (Object) error);
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** Accounts by lower-case username; sessions and refresh keys name the account's id. */
    private final Map<String, Map<String, Object>> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> refreshes = new HashMap<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final java.util.Set<String> guardSeen = new java.util.HashSet<>();
    private final Map<String, Object> versions;
    private final AtomicLong nextUserId = new AtomicLong(1);

    private Object account(String[] seg, Map<String, String> q, String voter) {
        String action = seg.length > 1 ? seg[1] : "";
        String signedIn = sessions.get(voter);
        switch (seg[0] + "/" + action) {
            case "user/register": {
                // The sign-in sheet sends the address as "username" and the chosen handle as "handle".
                String username = q.getOrDefault("handle", q.getOrDefault("username", "")).trim().toLowerCase();
                if (username.isEmpty() || q.getOrDefault("password", "").length() < 6) return new Refusal(400, "password_too_short");
                if (users.containsKey(username)) return new Refusal(409, "username is already taken");
                Map<String, Object> user = new HashMap<>();
                user.put("id", String.valueOf(nextUserId.getAndIncrement()));
                user.put("username", username);
                user.put("name", q.getOrDefault("name", username));
                user.put("email", q.getOrDefault("email", ""));
                user.put("password", q.get("password"));
                users.put(username, user);
                return openSession(user);
            }
            case "user/login": {
                String login = q.getOrDefault("username", "").trim().toLowerCase();
                Map<String, Object> user = users.get(login);
                for (Map<String, Object> u : users.values()) if (user == null && login.equalsIgnoreCase(str(u, "email"))) user = u;
                // The code the app reads as wrong credentials (AuthDialogs.mapErrorToMessage).
                if (user == null || !user.get("password").equals(q.get("password"))) return new Refusal(401, "invalid_password");
                String recovery = q.get("recovery_user_id");
                if (recovery != null && !recovery.equals(user.get("id"))) return new Refusal(409, "recovery_account_mismatch");
                return openSession(user);
            }
            case "user/session": {
                String userId = refreshes.remove(q.getOrDefault("refresh_key", ""));
                if (userId == null) return new Refusal(401, "invalid_refresh");
                sessions.values().removeIf(userId::equals);
                for (Map<String, Object> user : users.values()) if (userId.equals(user.get("id"))) return openSession(user);
                return new Refusal(401, "invalid_refresh");
            }
            case "user/logout": {
                String userId = refreshes.remove(q.getOrDefault("refresh_key", ""));
                if (userId != null) sessions.values().removeIf(userId::equals);
                return Collections.singletonMap("ok", (Object) (userId != null));
            }
            case "device/register": {
                if (signedIn == null) return new Refusal(401, "session_required");
                if (q.getOrDefault("token", "").isEmpty()) return new Refusal(400, "token_required");
                pushTokens.put(signedIn, q.get("token"));
                return Collections.singletonMap("ok", (Object) true);
            }
            case "guard/seen": {
                guardSeen.add(signedIn != null ? signedIn : voter);
                return Collections.singletonMap("ok", (Object) true);
            }
            case "versions/": {
                Map<String, Object> out = new HashMap<>();
                out.put("ads_version", versions.getOrDefault("ads_version", 0));
                out.put("content_revision", revision());
                return out;
            }
            default: return null;
        }
    }

    /** A new session and refresh key for the account, as login, registration and renewal hand them out. */
    private Object openSession(Map<String, Object> user) {
        String id = (String) user.get("id");
        String session = java.util.UUID.randomUUID().toString().replace("-", "");
        String refresh = java.util.UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, id);
        refreshes.put(refresh, id);
        Map<String, Object> shown = new HashMap<>(user);
        shown.remove("password");
        Map<String, Object> out = new HashMap<>();
        out.put("user", shown);
        out.put("session_key", session);
        out.put("refresh_key", refresh);
        out.put("expires_in", 1320);
        return out;
    }
    /** voter -> ids hidden from their history, in hiding order. */
    private final Map<String, List<String>> hiddenHistory = new HashMap<>();

    /** user id -> their ban appeal (status, text, reply). */
    private final Map<String, Map<String, Object>> appeals = new HashMap<>();
    /** user id -> spend keys already charged. */
    private final Map<String, List<String>> spends = new HashMap<>();
    private Path accountData;

    /**
     * points.json: "costs" (item -> points), "minutes" (item -> how long a spend unlocks it),
     * "balances" (username -> points an account starts with) and "bans" (username -> reason the
     * account is banned for).
     */
    private Map<String, Object> pointsData(String key) {
        try {
            Path f = accountData.resolve("points.json");
            Map<String, Object> all = Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : new HashMap<>();
            return (Map<String, Object>) all.getOrDefault(key, new HashMap<>());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account the caller's session names, or null. */
    private Map<String, Object> signedIn(String voter) {
        String id = sessions.get(voter);
        if (id == null) return null;
        for (Map<String, Object> u : users.values()) if (id.equals(u.get("id"))) return u;
        return null;
    }

    private static Map<String, Object> publicUser(Map<String, Object> u) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[] {"id", "name", "username", "email", "image"}) out.put(k, u.getOrDefault(k, ""));
        return out;
    }

    private Object accountPage(String action, Map<String, String> q, String voter) {
        Map<String, Object> u = signedIn(voter);
        if (u == null) return new Refusal(401, "not_signed_in");
        switch (action) {
            case "profile":
                return publicUser(u);
            case "update": {
                String name = q.getOrDefault("name", "").trim();
                String username = q.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
                String email = q.getOrDefault("email", "").trim();
                if (name.length() < 2 || name.length() > 40) return new Refusal(422, "name must be between 2 and 40 characters");
                if (!username.matches("[a-z0-9_.]{3,20}")) return new Refusal(422, "Username must be 3 to 20 letters, digits, _ or .");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Refusal(422, "email is invalid");
                for (Map<String, Object> other : users.values()) {
                    if (other == u) continue;
                    if (username.equalsIgnoreCase(str(other, "username"))) return new Refusal(409, "username is already taken");
                    if (email.equalsIgnoreCase(str(other, "email"))) return new Refusal(409, "email is already registered");
                }
                users.remove(str(u, "username"));
                u.put("name", name);
                u.put("username", username);
                u.put("email", email);
                users.put(username, u);
                return publicUser(u);
            }
            case "password": {
                if (!str(u, "password").equals(q.getOrDefault("current_password", ""))) return new Refusal(403, "current_password_invalid");
                String next = q.getOrDefault("password", "");
                if (next.length() < 6) return new Refusal(422, "password must be at least 6 characters");
                u.put("password", next);
                return Collections.singletonMap("ok", (Object) Boolean.TRUE);
            }
            case "delete": {
                if (!str(u, "password").equals(q.getOrDefault("password", ""))) return new Refusal(403, "password_invalid");
                String id = str(u, "id");
                users.remove(str(u, "username"));
                sessions.values().removeIf(id::equals);
                refreshes.values().removeIf(id::equals);
                return Collections.singletonMap("ok", (Object) Boolean.TRUE);
            }
            // No payment can be made here: no account holds a subscription whose ads could be
            // turned off, and no code is ever handed out to redeem.
            case "ban": {
                Map<String, Object> out = new LinkedHashMap<>();
                Object reason = pointsData("bans").get(str(u, "username"));
                Map<String, Object> appeal = appeals.get(str(u, "id"));
                out.put("banned", reason != null);
                out.put("reason", reason == null ? "" : reason);
                out.put("status", appeal == null ? "none" : appeal.get("status"));
                out.put("reply", appeal == null ? "" : appeal.getOrDefault("reply", ""));
                return out;
            }
            case "appeal": {
                if (pointsData("bans").get(str(u, "username")) == null) return new Refusal(409, "not_banned");
                String text = q.getOrDefault("text", "").trim();
                if (text.isEmpty()) return new Refusal(422, "appeal_empty");
                // One appeal waits for its answer at a time.
                Map<String, Object> open = appeals.get(str(u, "id"));
                if (open != null && "pending".equals(open.get("status"))) return new Refusal(429, "appeal_pending");
                Map<String, Object> appeal = new LinkedHashMap<>();
                appeal.put("status", "pending");
                appeal.put("text", text);
                appeals.put(str(u, "id"), appeal);
                return Collections.singletonMap("ok", (Object) Boolean.TRUE);
            }
            case "appeal_seen": {
                Map<String, Object> appeal = appeals.get(str(u, "id"));
                if (appeal == null) return new Refusal(404, "no_appeal");
                appeal.put("seen", Boolean.TRUE);
                return Collections.singletonMap("ok", (Object) Boolean.TRUE);
            }
            case "ads_off": return new Refusal(402, "subscription_required");
            case "redeem": return new Refusal(404, "code_invalid");
            default: return null;
        }
    }

    private Object points(String action, Map<String, String> q, String voter) {
        Map<String, Object> u = signedIn(voter);
        if (u == null) return new Refusal(401, "not_signed_in");
        if (!u.containsKey("points")) u.put("points", pointsData("balances").getOrDefault(str(u, "username"), 0L));
        long balance = (long) num(u, "points");
        if (action.isEmpty()) {
            // The balance with the wallet the eligibility check carries (prices, whether points are on).
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("balance", balance);
            out.put("points", ((Map<String, Object>) eligibility(voter)).get("points"));
            return out;
        }
        if (!action.equals("spend")) return null;
        Object cost = pointsData("costs").get(q.getOrDefault("item", ""));
        if (cost == null) return new Refusal(404, "no_item");
        List<String> done = spends.computeIfAbsent(str(u, "id"), k -> new ArrayList<>());
        String key = q.getOrDefault("key", "");
        if (!key.isEmpty() && done.contains(key)) return points("", q, voter);
        long price = ((Number) cost).longValue();
        if (balance < price) return new Refusal(402, "not_enough_points");
        balance -= price;
        u.put("points", balance);
        // The spent total, and the item's end: now plus its minutes (UTC, as the wallet answers it).
        u.put("spent", (long) num(u, "spent") + price);
        u.put(q.get("item") + "_until", java.time.LocalDateTime.now(java.time.ZoneOffset.UTC).plusMinutes((long) num(pointsData("minutes"), q.get("item")))
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + "Z");
        if (!key.isEmpty()) done.add(key);
        // The balance with the wallet, as points/ answers it.
        return points("", q, voter);
    }
    // --- /account ---
    /** channel id -> (voter -> "like" | "dislike"). */
    private final Map<String, Map<String, String>> channelReactions = new HashMap<>();
    /** channel id -> voters that opened a viewing session. */
    private final Map<String, java.util.Set<String>> channelViewers = new HashMap<>();
    /** voter -> support requests, oldest first. */
    private final Map<String, List<Map<String, Object>>> supportRequests = new HashMap<>();
    /** voter -> their watch history (settings, revision, entries newest first, applied request ids). */
    private final Map<String, Map<String, Object>> histories = new HashMap<>();

    /** live/{id}/react (GET reads, POST sets), live/{id}/session, live/{key}/fallback. */
    private Object live(String[] seg, Map<String, String> q, String voter) {
        if (seg.length < 3) return null;
        if (seg[2].equals("fallback")) {
            // The channel of that id, else the one whose title is the key.
            Map<String, Object> c = byId(channels, seg[1]);
            for (Map<String, Object> other : channels) if (c == null && str(other, "title").equalsIgnoreCase(seg[1])) c = other;
            return c;
        }
        Map<String, Object> c = byId(channels, seg[1]);
        if (c == null) return new Refusal(404, "no_channel");
        if (seg[2].equals("session")) {
            java.util.Set<String> viewers = channelViewers.computeIfAbsent(seg[1], k -> new java.util.HashSet<>());
            viewers.add(voter);
            return Collections.singletonMap("views", (Object) ((long) num(c, "views") + viewers.size()));
        }
        if (!seg[2].equals("react")) return null;
        if (q.containsKey("action")) return react(channelReactions, seg[1], voter, q.get("action"));
        Map<String, String> votes = channelReactions.getOrDefault(seg[1], Collections.emptyMap());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("liked", "like".equals(votes.get(voter)));
        out.put("disliked", "dislike".equals(votes.get(voter)));
        out.put("likes", (long) count(votes, "like"));
        out.put("dislikes", (long) count(votes, "dislike"));
        return out;
    }

    /**
     * earning.json: "enabled", "points_per_ad", "daily_ad_cap", and the usernames in "verified"
     * (email confirmed) and "google_linked". Only a signed-in account with a confirmed email earns.
     */
    private Object eligibility(String voter) {
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> u = signedIn(voter);
        if (u == null) {
            out.put("can_earn", false);
            out.put("reason", "login_required");
            return out;
        }
        Map<String, Object> earning = new HashMap<>();
        try {
            Path f = accountData.resolve("earning.json");
            if (Files.exists(f)) earning = (Map<String, Object>) Json.parse(Files.readString(f));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String name = str(u, "username");
        boolean verified = ((List<Object>) earning.getOrDefault("verified", Collections.emptyList())).contains(name);
        boolean enabled = Boolean.TRUE.equals(earning.get("enabled"));
        out.put("can_earn", enabled && verified);
        out.put("reason", !enabled ? "disabled" : verified ? "" : "email_verification_required");
        out.put("email_verified", verified);
        out.put("google_linked", ((List<Object>) earning.getOrDefault("google_linked", Collections.emptyList())).contains(name));
        if (!u.containsKey("points")) u.put("points", pointsData("balances").getOrDefault(name, 0L));
        Map<String, Object> costs = pointsData("costs");
        Map<String, Object> points = new LinkedHashMap<>();
        points.put("enabled", enabled);
        points.put("balance", (long) num(u, "points"));
        points.put("points_per_ad", (long) num(earning, "points_per_ad"));
        points.put("daily_ad_cap", (long) num(earning, "daily_ad_cap"));
        points.put("no_ads_price", (long) num(costs, "no_ads"));
        points.put("download_price", (long) num(costs, "download"));
        points.put("spent", (long) num(u, "spent"));
        points.put("no_ads_minutes", (long) num(pointsData("minutes"), "no_ads"));
        points.put("no_ads_until", str(u, "no_ads_until"));
        points.put("download_minutes", (long) num(pointsData("minutes"), "download"));
        points.put("download_until", str(u, "download_until"));
        points.put("wallet_scope", "account");
        out.put("points", points);
        return out;
    }

    private Object support(Map<String, String> q, String voter) {
        String title = q.getOrDefault("title", "").trim();
        String description = q.getOrDefault("description", "").trim();
        if (title.isEmpty() || description.isEmpty()) return new Refusal(422, "support_empty");
        List<Map<String, Object>> mine = supportRequests.computeIfAbsent(voter, k -> new ArrayList<>());
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", (long) mine.size() + 1);
        r.put("type", q.getOrDefault("type", ""));
        r.put("platform", q.getOrDefault("platform", ""));
        r.put("title", title);
        r.put("description", description);
        r.put("image_bytes", (long) java.util.Base64.getDecoder().decode(q.getOrDefault("image", "")).length);
        mine.add(r);
        return r;
    }

    /** profile/photo, profile/update and profile/username; usernames.json lists the "reserved" handles. */
    private Object profile(String action, Map<String, String> q, String voter) {
        Map<String, Object> u = signedIn(voter);
        // The handle check also answers a signed-out caller, as registration needs.
        if (u == null && !action.equals("username")) return new Refusal(401, "session_expired");
        if (action.equals("photo")) return photo(u, q);
        if (!action.isEmpty() && !action.equals("update") && !action.equals("username")) return publicProfile(action);
        if (!action.equals("update") && !action.equals("username")) return null;
        String username = q.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String reason = !username.matches("[a-z0-9_]{3,30}") ? "invalid" : "";
        List<Object> reserved;
        try {
            Path f = accountData.resolve("usernames.json");
            reserved = Files.exists(f) ? (List<Object>) ((Map<String, Object>) Json.parse(Files.readString(f))).getOrDefault("reserved", Collections.emptyList()) : Collections.emptyList();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (reason.isEmpty() && reserved.contains(username)) reason = "reserved";
        Map<String, Object> holder = users.get(username);
        if (reason.isEmpty() && holder != null && holder != u) reason = "taken";
        if (action.equals("username")) {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("valid", !reason.equals("invalid"));
            out.put("available", reason.isEmpty());
            out.put("reason", reason);
            return out;
        }
        String name = q.getOrDefault("name", "").trim();
        if (name.length() < 2 || name.length() > 40) return new Refusal(422, "name must be between 2 and 40 characters");
        if (reason.equals("invalid")) return new Refusal(422, "Username must be 3 to 30 letters, digits or _");
        if (!reason.isEmpty()) return new Refusal(409, reason.equals("taken") ? "username is already taken" : "username is reserved");
        users.remove(str(u, "username"));
        u.put("name", name);
        u.put("bio", q.getOrDefault("bio", "").trim());
        u.put("username", username);
        users.put(username, u);
        return publicUser(u);
    }

    private Object photo(Map<String, Object> u, Map<String, String> q) {
        byte[] bytes = java.util.Base64.getDecoder().decode(q.getOrDefault("photo", ""));
        if (bytes.length == 0 || !List.of("image/jpeg", "image/png", "image/webp").contains(q.getOrDefault("mime", ""))) return new Refusal(415, "Only JPG, PNG or WebP images");
        if (bytes.length > 2 * 1024 * 1024) return new Refusal(413, "The photo must be smaller than 2 MB");
        u.put("image", "avatar/" + str(u, "id") + "/" + q.getOrDefault("file_name", "avatar"));
        return publicUser(u);
    }

    /** library/history answers the state; library/history/apply applies a batch of operations once per request id. */
    private Object history(String[] seg, Map<String, String> q, String voter) {
        Map<String, Object> h = histories.computeIfAbsent(voter, k -> {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("initialized", false);
            m.put("enabled", true);
            m.put("retention_days", 0L);
            m.put("revision", 0L);
            m.put("entries", new ArrayList<Object>());
            m.put("applied", new ArrayList<Object>());
            return m;
        });
        List<Map<String, Object>> entries = (List<Map<String, Object>>) h.get("entries");
        List<Object> applied = (List<Object>) h.get("applied");
        if (seg.length == 2) {
            Map<String, Object> out = new LinkedHashMap<>(h);
            out.remove("applied");
            return out;
        }
        if (!seg[2].equals("apply")) return null;
        for (Object o : (List<Object>) Json.parse(q.getOrDefault("ops", "[]"))) {
            Map<String, Object> op = (Map<String, Object>) o;
            String requestId = str(op, "request_id");
            if (applied.contains(requestId)) continue;
            switch (str(op, "op")) {
                case "record": {
                    Map<String, Object> p = byId(posters, str(op, "post_id"));
                    if (p == null) return new Refusal(404, "no_poster");
                    entries.removeIf(e -> str(e, "id").equals(str(p, "id")));
                    Map<String, Object> e = new LinkedHashMap<>();
                    e.put("id", str(p, "id"));
                    e.put("type", str(p, "type"));
                    e.put("title", str(p, "title"));
                    e.put("titleEn", str(p, "title_en"));
                    e.put("image", str(p, "image"));
                    e.put("year", (long) num(p, "year"));
                    e.put("imdb", num(p, "rating"));
                    e.put("at", op.get("at") instanceof Number ? (long) num(op, "at") : System.currentTimeMillis());
                    entries.add(0, e);
                    break;
                }
                case "remove":
                    List<Object> ids = (List<Object>) op.getOrDefault("post_ids", Collections.emptyList());
                    entries.removeIf(e -> ids.contains(str(e, "id")));
                    break;
                case "clear": entries.clear(); break;
                case "settings":
                    h.put("enabled", !Boolean.FALSE.equals(op.get("enabled")));
                    h.put("retention_days", (long) num(op, "retentionDays"));
                    break;
                default: return new Refusal(400, "bad_op");
            }
            applied.add(requestId);
            h.put("initialized", true);
            h.put("revision", (long) num(h, "revision") + 1);
        }
        return Collections.singletonMap("revision", h.get("revision"));
    }

    /** voter -> ids of the matches they asked to be reminded of. */
    private final Map<String, java.util.Set<String>> matchReminders = new HashMap<>();
    private List<Map<String, Object>> matchData;
    /** match id -> (voter -> "like" | "dislike"). */
    private final Map<String, Map<String, String>> matchVotes = new HashMap<>();
    /** video key -> sessions watching it now (a heartbeat seen, no leave since). */
    private final Map<String, java.util.Set<String>> watching = new HashMap<>();
    /** video key -> (voter -> reaction key). */
    private final Map<String, Map<String, String>> videoReactions = new HashMap<>();

    /**
     * engagement/KEY/: event "heartbeat" adds the session to the video's viewers, "leave" removes it,
     * "read" only reads; reaction=R (with POST) toggles the voter's reaction. Answers viewers, the count
     * per reaction, their total and the voter's own reaction.
     */
    private Object engagement(String key, Map<String, String> q, String voter) {
        java.util.Set<String> viewers = watching.computeIfAbsent(key, k -> new java.util.HashSet<>());
        String session = q.getOrDefault("session", voter);
        String event = q.getOrDefault("event", "read");
        if (event.equals("heartbeat")) viewers.add(session);
        else if (event.equals("leave")) viewers.remove(session);
        Map<String, String> votes = videoReactions.computeIfAbsent(key, k -> new HashMap<>());
        String reaction = q.getOrDefault("reaction", "");
        if (!reaction.isEmpty()) {
            if (reaction.equals(votes.get(voter))) votes.remove(voter); else votes.put(voter, reaction);
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        for (String r : votes.values()) counts.put(r, (long) num(counts, r) + 1);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("viewers", (long) viewers.size());
        out.put("counts", counts);
        out.put("total", (long) votes.size());
        out.put("mine", votes.getOrDefault(voter, ""));
        return out;
    }

    /** matches.json (list of matches, each with "day": days from today, "sport", "servers", "events"...), read once. */
    private List<Map<String, Object>> matchData() {
        if (matchData == null) {
            try { matchData = list(accountData.resolve("matches.json")); } catch (IOException e) { matchData = new ArrayList<>(); }
        }
        return matchData;
    }

    /** A filter value ("category:ID", "facet:WORD" or a plain id, code or title) against a channel's categories or countries. */
    private static boolean hasEntry(Map<String, Object> c, String key, String value) {
        boolean facet = value.startsWith("facet:");
        String v = value.substring(value.indexOf(':') + 1).toLowerCase(Locale.ROOT);
        for (Object o : (List<Object>) c.getOrDefault(key, Collections.emptyList())) {
            Map<String, Object> m = (Map<String, Object>) o;
            String title = str(m, "title").toLowerCase(Locale.ROOT);
            if (facet ? title.contains(v) : v.equalsIgnoreCase(str(m, "id")) || v.equalsIgnoreCase(str(m, "code")) || v.equals(title)) return true;
        }
        return false;
    }

    /**
     * directory/page/: a source's channels (by "directory") from offset, PAGE a page, filtered by category
     * and country, with next_offset and the source's categories and countries; directory/providers/?id=:
     * the channels of other sources with the same title; directory/policy/: live_policy.json.
     */
    private Object directory(String[] seg, Map<String, String> q) {
        String op = seg.length > 1 ? seg[1] : "";
        if (op.equals("policy")) {
            try {
                Path f = accountData.resolve("live_policy.json");
                return Files.exists(f) ? Json.parse(Files.readString(f)) : new LinkedHashMap<String, Object>();
            } catch (IOException e) { return new Refusal(500, "policy_unreadable"); }
        }
        if (op.equals("providers")) {
            Map<String, Object> c = byId(channels, q.getOrDefault("id", ""));
            if (c == null) return new Refusal(404, "no_channel");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> o : channels) {
                if (o != c && str(o, "title").equalsIgnoreCase(str(c, "title")) && !str(o, "directory").equals(str(c, "directory"))) out.add(o);
            }
            return out;
        }
        if (!op.equals("page")) return null;
        String source = q.getOrDefault("source", "");
        String category = q.getOrDefault("category", "");
        String country = q.getOrDefault("country", "");
        List<Map<String, Object>> hits = new ArrayList<>();
        Map<String, Object> categories = new LinkedHashMap<>();
        Map<String, Object> countries = new LinkedHashMap<>();
        for (Map<String, Object> c : channels) {
            if (!source.equals(str(c, "directory"))) continue;
            for (Object o : (List<Object>) c.getOrDefault("categories", Collections.emptyList())) {
                Map<String, Object> g = (Map<String, Object>) o;
                Map<String, Object> cat = new LinkedHashMap<>();
                cat.put("id", str(g, "id"));
                cat.put("label", str(g, "title"));
                categories.putIfAbsent(str(g, "id"), cat);
            }
            for (Object o : (List<Object>) c.getOrDefault("countries", Collections.emptyList())) countries.putIfAbsent(str((Map<String, Object>) o, "code"), o);
            if (!category.isEmpty() && !hasEntry(c, "categories", category)) continue;
            if (!country.isEmpty() && !hasEntry(c, "countries", country)) continue;
            hits.add(c);
        }
        int from = Math.min(hits.size(), Math.max(0, intParam(q, "offset", 0)));
        int to = Math.min(hits.size(), from + PAGE);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", new ArrayList<Object>(hits.subList(from, to)));
        out.put("next_offset", to < hits.size() ? (Object) (long) to : null);
        out.put("categories", new ArrayList<>(categories.values()));
        out.put("countries", new ArrayList<>(countries.values()));
        return out;
    }

    /** matches/?sport=&day=&back=&forward=: the matches of those days, their leagues (with counts) and the live ones. */
    private Object matches(Map<String, String> q) {
        String sport = q.getOrDefault("sport", "football");
        int day = intParam(q, "day", 0);
        int from = day - intParam(q, "back", 0);
        int to = day + intParam(q, "forward", 0);
        List<Object> items = new ArrayList<>();
        List<Object> live = new ArrayList<>();
        Map<String, Map<String, Object>> leagues = new LinkedHashMap<>();
        for (Map<String, Object> m : matchData()) {
            String s = str(m, "sport");
            if (!(s.isEmpty() ? "football" : s).equals(sport)) continue;
            int d = (int) num(m, "day");
            if (d < from || d > to) continue;
            items.add(m);
            if (Boolean.TRUE.equals(m.get("live"))) live.add(m);
            Map<String, Object> league = leagues.computeIfAbsent(str(m, "competition_id"), k -> {
                Map<String, Object> l = new LinkedHashMap<>();
                l.put("id", k);
                l.put("name", str(m, "competition"));
                l.put("key", k);
                l.put("count", 0L);
                return l;
            });
            league.put("count", (long) num(league, "count") + 1);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("day", day == 0 ? "today" : day < 0 ? "yesterday" : "tomorrow");
        out.put("leagues", new ArrayList<>(leagues.values()));
        out.put("live", live);
        out.put("items", items);
        out.put("hasMore", false);
        out.put("total", (long) items.size());
        return out;
    }

    /** match/ID/: the match (by id or key) with its events, lineups, statistics and servers; match/ID/remind/ (POST) records a reminder. */
    private Object match(String[] seg, Map<String, String> q, String voter) {
        if (seg.length < 2) return null;
        Map<String, Object> m = null;
        for (Map<String, Object> o : matchData()) if (str(o, "id").equals(seg[1]) || str(o, "key").equals(seg[1])) m = o;
        if (m == null) return new Refusal(404, "no_match");
        if (seg.length > 2 && seg[2].equals("remind")) {
            matchReminders.computeIfAbsent(voter, k -> new java.util.HashSet<>()).add(str(m, "id"));
            return Collections.singletonMap("ok", (Object) true);
        }
        if (seg.length > 2 && seg[2].equals("react")) {
            if (q.containsKey("action")) return react(matchVotes, str(m, "id"), voter, q.get("action"));
            Map<String, String> votes = matchVotes.getOrDefault(str(m, "id"), Collections.emptyMap());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("liked", "like".equals(votes.get(voter)));
            out.put("disliked", "dislike".equals(votes.get(voter)));
            out.put("likes", (long) count(votes, "like"));
            out.put("dislikes", (long) count(votes, "dislike"));
            return out;
        }
        if (seg.length > 2) return null;
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> bare = new LinkedHashMap<>(m);
        for (String k : new String[] {"events", "lineups", "statistics", "servers", "primary_provider"}) bare.remove(k);
        out.put("match", bare);
        out.put("events", m.getOrDefault("events", new ArrayList<>()));
        out.put("lineups", m.getOrDefault("lineups", new LinkedHashMap<>()));
        out.put("statistics", m.getOrDefault("statistics", new ArrayList<>()));
        out.put("servers", m.getOrDefault("servers", new ArrayList<>()));
        out.put("primary_provider", str(m, "primary_provider"));
        return out;
    }

    /** user id -> their open sign-in code challenge (id, code, sent_at). */
    private final Map<String, Map<String, Object>> codeChallenges = new HashMap<>();
    /** user ids that confirmed a code. */
    private final java.util.Set<String> codeVerified = new java.util.HashSet<>();
    /** Google attempt id -> nonce. */
    private final Map<String, String> googleAttempts = new HashMap<>();
    /** reward token -> its record (user, request_id, status, expires_at, issued day). */
    private final Map<String, Map<String, Object>> rewardTokens = new LinkedHashMap<>();
    private static final long CODE_RESEND_MS = 60_000L;

    /** The code last sent for the account (the stand-in mails nothing; tests read it here). */
    public synchronized String sentCode(String username) {
        Map<String, Object> u = users.get(username.toLowerCase());
        Map<String, Object> c = u == null ? null : codeChallenges.get(str(u, "id"));
        return c == null ? null : (String) c.get("code");
    }

    private Map<String, Object> acData(String file) {
        try {
            Path f = accountData.resolve(file);
            return Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : new HashMap<>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** auth/challenge, auth/challenge/verify, auth/google/challenge, auth/google/complete. */
    private Object auth(String[] seg, Map<String, String> q, String voter) {
        String path = String.join("/", java.util.Arrays.copyOfRange(seg, 1, seg.length));
        switch (path) {
            case "challenge": {
                Map<String, Object> u = signedIn(voter);
                if (u == null) return new Refusal(401, "not_signed_in");
                String id = str(u, "id");
                Map<String, Object> out = new LinkedHashMap<>();
                if (codeVerified.contains(id)) { out.put("verified", true); return out; }
                Map<String, Object> c = codeChallenges.get(id);
                long now = System.currentTimeMillis();
                if (c != null && now - (long) c.get("sent_at") < CODE_RESEND_MS) {
                    out.put("challenge_id", c.get("id"));
                    out.put("retry_after", (CODE_RESEND_MS - (now - (long) c.get("sent_at")) + 999) / 1000);
                    return out;
                }
                c = new HashMap<>();
                c.put("id", java.util.UUID.randomUUID().toString());
                c.put("code", String.format("%06d", new java.util.Random().nextInt(1_000_000)));
                c.put("sent_at", now);
                codeChallenges.put(id, c);
                out.put("challenge_id", c.get("id"));
                out.put("retry_after", CODE_RESEND_MS / 1000);
                return out;
            }
            case "challenge/verify": {
                Map<String, Object> u = signedIn(voter);
                if (u == null) return new Refusal(401, "not_signed_in");
                Map<String, Object> c = codeChallenges.get(str(u, "id"));
                String asked = q.getOrDefault("challenge_id", "");
                // A blank id answers the account's open challenge (the code sent at sign-up or by the last resend).
                if (c == null || (!asked.isEmpty() && !c.get("id").equals(asked))) return new Refusal(404, "verification_not_found");
                if (!c.get("code").equals(q.getOrDefault("code", "").trim())) return new Refusal(400, "invalid_code");
                codeChallenges.remove(str(u, "id"));
                codeVerified.add(str(u, "id"));
                return Collections.singletonMap("verified", (Object) true);
            }
            case "google/challenge": {
                // google.json: "server_client_id"; without one Google sign-in is not offered.
                String serverClientId = str(acData("google.json"), "server_client_id");
                Map<String, Object> out = new LinkedHashMap<>();
                if (serverClientId.isEmpty()) {
                    out.put("available", false);
                    out.put("error", "google_unavailable");
                    return out;
                }
                String attempt = java.util.UUID.randomUUID().toString();
                String nonce = q.getOrDefault("nonce", "").isEmpty() ? java.util.UUID.randomUUID().toString() : q.get("nonce");
                googleAttempts.put(attempt, nonce);
                out.put("available", true);
                out.put("server_client_id", serverClientId);
                out.put("nonce", nonce);
                out.put("attempt_id", attempt);
                return out;
            }
            case "google/complete": {
                if (googleAttempts.remove(q.getOrDefault("attempt_id", "")) == null) return new Refusal(404, "attempt_not_found");
                // The stand-in holds no Google keys, so no ID token verifies.
                return new Refusal(401, "google_token_invalid");
            }
            default: return null;
        }
    }

    /**
     * rewards/capabilities, rewards/token (POST kind, placement, request_id), rewards/status?token.
     * rewards.json: "policy_version", "ttl_seconds" and the ad "units". A token stays pending until
     * the ad network confirms the view, which the ads stand-in (ads never fill) never does.
     */
    private Object rewards(String action, Map<String, String> q, String voter) {
        Map<String, Object> eligibility = (Map<String, Object>) eligibility(voter);
        Map<String, Object> u = signedIn(voter);
        Map<String, Object> config = acData("rewards.json");
        long now = System.currentTimeMillis();
        switch (action) {
            case "capabilities": {
                Map<String, Object> out = new LinkedHashMap<>();
                List<Object> units = (List<Object>) config.getOrDefault("units", Collections.emptyList());
                out.put("available", Boolean.TRUE.equals(eligibility.get("can_earn")) && !units.isEmpty());
                out.put("provider", units.isEmpty() ? "" : "admob");
                return out;
            }
            case "token": {
                if (u == null) return new Refusal(401, "login_required");
                if (!Boolean.TRUE.equals(eligibility.get("can_earn"))) return new Refusal(403, str(eligibility, "reason"));
                String requestId = q.getOrDefault("request_id", "");
                Map<String, Object> record = null;
                int today = 0;
                String day = java.time.LocalDate.now(java.time.ZoneOffset.UTC).toString();
                for (Map<String, Object> r : rewardTokens.values()) {
                    if (!str(r, "user").equals(str(u, "id"))) continue;
                    if (!requestId.isEmpty() && requestId.equals(r.get("request_id"))) record = r;
                    if (day.equals(r.get("day"))) today++;
                }
                if (record == null) {
                    long cap = (long) num((Map<String, Object>) eligibility.get("points"), "daily_ad_cap");
                    if (cap > 0 && today >= cap) return new Refusal(429, "daily_cap_reached");
                    long ttl = config.containsKey("ttl_seconds") ? (long) num(config, "ttl_seconds") : 600L;
                    record = new LinkedHashMap<>();
                    record.put("token", java.util.UUID.randomUUID().toString().replace("-", ""));
                    record.put("user", str(u, "id"));
                    record.put("request_id", requestId);
                    record.put("status", "pending");
                    record.put("expires_at", now + ttl * 1000L);
                    record.put("day", day);
                    rewardTokens.put((String) record.get("token"), record);
                }
                boolean expired = now >= (long) record.get("expires_at");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("token", record.get("token"));
                out.put("status", expired ? "expired" : record.get("status"));
                out.put("expires_at", record.get("expires_at"));
                out.put("policy_version", str(config, "policy_version"));
                out.put("units", config.getOrDefault("units", Collections.emptyList()));
                out.put("points", eligibility.get("points"));
                return out;
            }
            case "status": {
                if (u == null) return new Refusal(401, "login_required");
                Map<String, Object> record = rewardTokens.get(q.getOrDefault("token", ""));
                if (record == null || !str(record, "user").equals(str(u, "id"))) return new Refusal(404, "reward_not_found");
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", now >= (long) record.get("expires_at") ? "expired" : record.get("status"));
                out.put("expires_at", record.get("expires_at"));
                out.put("retry_after", 2);
                out.put("points", eligibility.get("points"));
                return out;
            }
            default: return null;
        }
    }

    /** A company with its titles: the posters whose "companies" name its id, split into movies and series. */
    private Object companyDetail(String id, String voter) {
        Map<String, Object> company = byId(companies, id);
        if (company == null) return null;
        List<Object> movies = new ArrayList<>();
        List<Object> series = new ArrayList<>();
        for (Map<String, Object> p : posters) {
            for (Object c : (List<Object>) p.getOrDefault("companies", Collections.emptyList())) {
                if (!String.valueOf(c).replace(".0", "").equals(id)) continue;
                (str(p, "type").equals("serie") ? series : movies).add(summary(p, voter));
                break;
            }
        }
        Map<String, Object> out = new LinkedHashMap<>(company);
        out.put("movies", movies);
        out.put("series", series);
        return out;
    }

    /** profile/{username}: a member's public profile, as fetchProfile reads it; 404 for no such member. */
    private Object publicProfile(String username) {
        Map<String, Object> u = users.get(username.toLowerCase(Locale.ROOT));
        if (u == null) return new Refusal(404, "no_user");
        Map<String, Object> p = new LinkedHashMap<>();
        for (String k : new String[] {"name", "username", "image", "bio"}) p.put(k, u.getOrDefault(k, ""));
        p.put("subscribed", Boolean.FALSE);
        p.put("privateProfile", Boolean.FALSE);
        // Counted from the stores: the reviews and the comments (replies too) the member wrote.
        long ratings = 0, written = 0;
        for (List<Map<String, Object>> list : reviews.values()) for (Map<String, Object> r : list) if (str(u, "id").equals(r.get("user_id"))) ratings++;
        for (List<Map<String, Object>> list : comments.values()) for (Map<String, Object> c : list) if (str(u, "id").equals(c.get("user_id"))) written++;
        p.put("ratings", ratings);
        p.put("comments", written);
        p.put("achievements", new ArrayList<Object>());
        return Collections.singletonMap("profile", (Object) p);
    }

    /** The signed push-report upload (PushReportManager.sendPendingReports): its own context, as it reads the raw body and headers. */
    static final String RECEIPTS = "app_notification_receipts.php";
    private static final java.util.regex.Pattern HEX32 = java.util.regex.Pattern.compile("[a-f0-9]{32}");
    /** Install keys the stand-in knows: key id (hex SHA-256 of the X.509 public key) -> key. */
    private final Map<String, java.security.PublicKey> installKeys = new HashMap<>();
    /** Nonces of batches already taken, so a replayed request is refused. */
    private final java.util.Set<String> receiptNonces = new java.util.HashSet<>();
    /** Every report delivered, by report id (a report sent again is counted once), in arrival order. */
    private final Map<String, Map<String, Object>> receipts = new LinkedHashMap<>();

    /** Makes an install's public key (Base64 X.509, as the app's install identity holds it) known, as its registration would; returns its key id. */
    public synchronized String trustInstallKey(String publicKeyBase64) {
        byte[] encoded = java.util.Base64.getDecoder().decode(publicKeyBase64);
        try {
            String keyId = sha256Hex(encoded);
            installKeys.put(keyId, java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(encoded)));
            return keyId;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The reports delivered so far. */
    public synchronized List<Map<String, Object>> receipts() {
        return new ArrayList<>(receipts.values());
    }

    /** The same routes over HTTPS with the given TLS setup (the app's API client posts only to an https origin); the caller stops it. */
    public com.sun.net.httpserver.HttpsServer startHttps(javax.net.ssl.SSLContext tls) throws IOException {
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.createContext(PREFIX + RECEIPTS, this::takeReceipts);
        liveContexts(https); // --- live ---
        https.createContext(PREFIX + "companion-ai/", this::companion); // --- chat ---
        https.createContext("/companion/config.json", this::campaignConfig); // --- campaigns ---
        https.createContext(PREFIX + "companion/", this::campaignAction);
        https.createContext("/update.json", this::updateFile); // --- update ---
        https.createContext("/update/", this::updateFile);
        https.start();
        return https;
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-256").digest(bytes)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void takeReceipts(HttpExchange ex) throws IOException {
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = receipt(ex, body);
            }
        } catch (RuntimeException e) {
            answer = new Refusal(400, "bad_request");
        }
        if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
        else send(ex, 200, answer);
    }

    /**
     * Checks the request's signature (over the canonical lines the app signs: tag, origin, path,
     * body hash, time, nonce, key id, device id) with the install's known key, the time (five
     * minutes either way) and the nonce (once), then the batch: version 2, one to eight reports,
     * a batch id that is the hash of its reports, report ids of 32 hex each once. Each report is
     * answered complete: 200 when it is a valid capability, follow or event row, else 422.
     */
    private Object receipt(HttpExchange ex, byte[] body) {
        if (!"POST".equals(ex.getRequestMethod())) return new Refusal(405, "post_required");
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        String keyId = h.getFirst("X-SD-Notification-Key"), ts = h.getFirst("X-SD-Notification-Ts");
        String nonce = h.getFirst("X-SD-Notification-Nonce"), signature = h.getFirst("X-SD-Notification-Signature");
        String device = h.getFirst("X-KC-Device-ID"), host = h.getFirst("Host");
        if (keyId == null || ts == null || nonce == null || signature == null || device == null || host == null) return new Refusal(401, "signature_required");
        java.security.PublicKey key = installKeys.get(keyId);
        if (key == null) return new Refusal(401, "unknown_install_key");
        long now = System.currentTimeMillis() / 1000L;
        if (Math.abs(now - Long.parseLong(ts)) > 300) return new Refusal(401, "stale_timestamp");
        if (!HEX32.matcher(nonce).matches()) return new Refusal(400, "bad_nonce");
        String message = String.join("\n", "SD-NOTIFICATION-REPORT-V2", (ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://") + host, PREFIX + RECEIPTS, sha256Hex(body), ts, nonce, keyId, device);
        try {
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(java.util.Base64.getDecoder().decode(signature))) return new Refusal(401, "bad_signature");
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return new Refusal(401, "bad_signature");
        }
        if (!receiptNonces.add(nonce)) return new Refusal(409, "nonce_reused");
        Map<String, Object> batch = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        Object reports = batch.get("reports");
        if (!Long.valueOf(2).equals(batch.get("version")) || !"batch".equals(batch.get("kind")) || !(reports instanceof List)
                || ((List<Object>) reports).isEmpty() || ((List<Object>) reports).size() > 8) return new Refusal(400, "bad_batch");
        String batchId = str(batch, "batch_id");
        if (!sha256Hex(Json.write(reports).getBytes(StandardCharsets.UTF_8)).substring(0, 32).equals(batchId)) return new Refusal(400, "batch_id_mismatch");
        java.util.Set<String> ids = new java.util.HashSet<>();
        List<Object> results = new ArrayList<>();
        for (Object o : (List<Object>) reports) {
            Map<String, Object> r = (Map<String, Object>) o;
            String id = str(r, "report_id");
            if (!HEX32.matcher(id).matches() || !ids.add(id)) return new Refusal(400, "bad_report_id");
            boolean valid = Long.valueOf(1).equals(r.get("version")) && validReport(r);
            if (valid) receipts.putIfAbsent(id, r);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("report_id", id);
            result.put("complete", true);
            result.put("status", valid ? 200L : 422L);
            result.put("success", valid);
            results.add(result);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("version", 2L);
        out.put("batch_id", batchId);
        out.put("results", results);
        out.put("server_time", now);
        return out;
    }

    private static boolean validReport(Map<String, Object> r) {
        switch (str(r, "kind")) {
            case "event":
                return str(r, "app_campaign_key").matches("sdn_[a-f0-9]{32}")
                        && java.util.Arrays.asList("received", "displayed", "opened").contains(str(r, "event_type"));
            case "follow":
                return !str(r, "post_id").isEmpty() && r.get("enabled") instanceof Boolean;
            case "capability":
                return java.util.Arrays.asList("granted", "denied", "not_required").contains(str(r, "permission_state"));
            default:
                return false;
        }
    }
    /**
     * ad_center_api.php?action=active_batch&requests=[{placement, format, ...}]: from ads.json
     * ({results: placement -> {ads}, force_settings, global_units}), the asked placements whose
     * ads have the asked format ("any" takes all), with the force settings and global units.
     */
    /** The page extractor (app.extractor.extract's default endpoint): the answer extractor.json holds for the page url, else no success. */
    private Object extractor(String url) {
        try {
            Path f = accountData.resolve("extractor.json");
            Object answer = Files.exists(f) ? ((Map<String, Object>) Json.parse(Files.readString(f))).get(url) : null;
            return answer != null ? answer : Collections.singletonMap("success", false);
        } catch (IOException e) {
            return new Refusal(500, "no_data");
        }
    }

    private Object adCenter(Map<String, String> q) {
        if (!"active_batch".equals(q.get("action"))) return new Refusal(400, "bad_action");
        Path f = accountData.resolve("ads.json");
        Map<String, Object> data;
        try {
            data = Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : new HashMap<>();
        } catch (IOException e) {
            return new Refusal(500, "no_data");
        }
        Map<String, Object> all = (Map<String, Object>) data.getOrDefault("results", Collections.emptyMap());
        Map<String, Object> results = new LinkedHashMap<>();
        for (Object o : (List<Object>) Json.parse(q.getOrDefault("requests", "[]"))) {
            Map<String, Object> r = (Map<String, Object>) o;
            Map<String, Object> placement = (Map<String, Object>) all.get(str(r, "placement"));
            if (placement == null) continue;
            String format = str(r, "format");
            List<Object> ads = new ArrayList<>();
            for (Object a : (List<Object>) placement.getOrDefault("ads", Collections.emptyList())) {
                if (format.equals("any") || format.equals(str((Map<String, Object>) a, "ad_type"))) ads.add(a);
            }
            if (!ads.isEmpty()) results.put(str(r, "placement"), Collections.singletonMap("ads", (Object) ads));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("results", results);
        out.put("force_settings", data.getOrDefault("force_settings", new HashMap<>()));
        out.put("global_units", data.getOrDefault("global_units", new HashMap<>()));
        return out;
    }

    /**
     * The registry device session (ad_center_api.php, action device_session, a JSON post) and the
     * playback transport (/sdapp/transport/v2/{route token}/{operation}/), served over https only as
     * the app sends them: their own contexts, as they read the raw body and headers. Other
     * ad_center_api.php calls go on to the routes above.
     */
    private void liveContexts(com.sun.net.httpserver.HttpsServer https) {
        https.createContext(PREFIX + "ad_center_api.php", this::registry);
        https.createContext("/sdapp/transport/v2/", this::transport);
    }

    /** Registry sessions handed out: value -> {account (the X-KC-Session it was made under), expires (ms)}. */
    private final Map<String, Map<String, Object>> registrySessions = new HashMap<>();
    private final java.util.Set<String> registryNonces = new java.util.HashSet<>();
    private static final long REGISTRY_LIFETIME_MS = 600_000L;

    private void registry(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(ex.getRequestMethod()) || type == null || !type.startsWith("application/json")) { handle(ex); return; }
        Object answer;
        try {
            Map<String, Object> body = (Map<String, Object>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = deviceSession(body, ex.getRequestHeaders().getFirst("X-KC-Session"));
            }
        } catch (RuntimeException e) {
            answer = new Refusal(400, "bad_request");
        }
        if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
        else send(ex, 200, answer);
    }

    /** device_session (contract 1, the install's id): a new 64-hex session for the install and the account session it came with. */
    private Object deviceSession(Map<String, Object> body, String account) {
        if (!"device_session".equals(body.get("action"))) return new Refusal(400, "bad_action");
        if (!Long.valueOf(1).equals(body.get("contract")) || !HEX32.matcher(str(body, "install_id")).matches()) return new Refusal(400, "bad_request");
        String value = sha256Hex(java.util.UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        Map<String, Object> held = new HashMap<>();
        held.put("account", account == null ? "" : account);
        held.put("expires", System.currentTimeMillis() + REGISTRY_LIFETIME_MS);
        registrySessions.put(value, held);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("contract", 1L);
        out.put("success", Boolean.TRUE);
        out.put("session", value);
        out.put("expires_in_ms", REGISTRY_LIFETIME_MS);
        out.put("server_time", System.currentTimeMillis());
        out.put("required_for_content", Boolean.FALSE);
        return out;
    }

    private void transport(HttpExchange ex) throws IOException {
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = transportCall(ex, body);
            }
        } catch (RuntimeException e) {
            answer = new Refusal(400, "bad_request");
        }
        if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
        else send(ex, 200, answer);
    }

    /**
     * The route token (live.json's route_token) in the path, then the registry signature: a live
     * session made under the same account session, time within five minutes, a nonce used once and
     * an RSA signature by a known install key over the canonical lines (tag, package, origin,
     * method, path, body hash, time, nonce, session hash). Then "prepare": the target's channel
     * playback url is matched against live.json's streams (each names query values its url must
     * carry), answered with a 60-second playback lease and the stream's candidates.
     */
    private Object transportCall(HttpExchange ex, byte[] body) {
        if (!"POST".equals(ex.getRequestMethod())) return new Refusal(405, "post_required");
        Map<String, Object> live;
        try {
            Path f = accountData.resolve("live.json");
            live = Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : new HashMap<>();
        } catch (IOException e) {
            return new Refusal(500, "no_data");
        }
        String path = ex.getRequestURI().getRawPath();
        String[] seg = path.substring("/sdapp/transport/v2/".length()).split("/");
        if (seg.length != 2 || str(live, "route_token").isEmpty() || !seg[0].equals(str(live, "route_token"))) return new Refusal(404, "unknown_route");
        Refusal unsigned = registryRefusal(ex, body);
        if (unsigned != null) return unsigned;
        String value = ex.getRequestHeaders().getFirst("X-SD-Registry-Session"), nonce = ex.getRequestHeaders().getFirst("X-SD-Registry-Nonce");
        Map<String, Object> request = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        if (!seg[1].equals(request.get("operation"))) return new Refusal(400, "operation_mismatch");
        if (!"prepare".equals(seg[1])) return new Refusal(404, "unsupported_operation");
        if (!str(request, "network_context").matches("[a-f0-9]{32}")) return new Refusal(400, "bad_network_context");
        Map<String, Object> t = (Map<String, Object>) request.get("target");
        if (t == null || !"channel".equals(t.get("kind"))) return new Refusal(400, "bad_target");
        Map<String, String> query = params(java.net.URI.create(str(t, "playback_url")).getRawQuery());
        for (Object o : (List<Object>) live.getOrDefault("streams", Collections.emptyList())) {
            Map<String, Object> stream = (Map<String, Object>) o;
            boolean matches = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) stream.get("query")).entrySet()) matches &= e.getValue().equals(query.get(e.getKey()));
            if (!matches) continue;
            Map<String, Object> lease = new LinkedHashMap<>();
            lease.put("expires_at", System.currentTimeMillis() / 1000L + 60L);
            lease.put("refresh_after_seconds", 25L);
            lease.put("handle", sha256Hex((value + nonce).getBytes(StandardCharsets.UTF_8)));
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("playback_lease", lease);
            out.put("candidates", stream.get("candidates"));
            return out;
        }
        return new Refusal(404, "stream_not_found");
    }

    /**
     * The in-app update's files, on whatever host name reaches this server: /update.json (the
     * descriptor) and /update/{sha256}.apk, each the data file of that name, whole.
     */
    private void updateFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().replaceFirst("^/(update/)?", "");
        Path file = accountData.resolve(name);
        if (!name.matches("update\\.json|[a-f0-9]{64}\\.apk") || !Files.exists(file)) { send(ex, 404, err("not_found")); return; }
        byte[] body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /**
     * The companion backend (/api/companion-ai/{endpoint}/{route token}/, a signed JSON post over
     * https): the route token of companion.json, the registry signature as the transport checks
     * it, then "chat": the posted message answered with a reply made from it.
     */
    private void companion(HttpExchange ex) throws IOException {
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = companionCall(ex, body);
            }
        } catch (RuntimeException e) {
            answer = new Refusal(400, "bad_request");
        }
        if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
        else send(ex, 200, answer);
    }

    private Object companionCall(HttpExchange ex, byte[] body) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) return new Refusal(405, "post_required");
        Path f = accountData.resolve("companion.json");
        Map<String, Object> data = Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : new HashMap<>();
        String[] seg = ex.getRequestURI().getRawPath().substring((PREFIX + "companion-ai/").length()).split("/");
        if (seg.length != 2 || str(data, "route_token").isEmpty() || !seg[1].equals(str(data, "route_token"))) return new Refusal(404, "unknown_route");
        Refusal unsigned = registryRefusal(ex, body);
        if (unsigned != null) return unsigned;
        if (!"chat".equals(seg[0])) return new Refusal(404, "unsupported_endpoint");
        Map<String, Object> request = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        String message = str(request, "message").trim();
        if (message.isEmpty()) return new Refusal(400, "empty_message");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        out.put("conversation_id", str(request, "conversation_id").isEmpty() ? sha256Hex(body).substring(0, 16) : str(request, "conversation_id"));
        out.put("reply", "You said: " + message);
        return out;
    }

    /** The registry signature check (transport and companion): null when the request is signed by a known install under a live session. */
    private Refusal registryRefusal(HttpExchange ex, byte[] body) {
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        String value = h.getFirst("X-SD-Registry-Session"), ts = h.getFirst("X-SD-Registry-Ts");
        String nonce = h.getFirst("X-SD-Registry-Nonce"), signature = h.getFirst("X-SD-Registry-Signature");
        if (value == null || ts == null || nonce == null || signature == null) return new Refusal(401, "registry_session_required");
        Map<String, Object> held = registrySessions.get(value);
        if (held == null || (Long) held.get("expires") < System.currentTimeMillis()) return new Refusal(401, "registry_session_expired");
        String account = h.getFirst("X-KC-Session");
        if (!held.get("account").equals(account == null ? "" : account)) return new Refusal(401, "registry_session_mismatch");
        if (Math.abs(System.currentTimeMillis() / 1000L - Long.parseLong(ts)) > 300) return new Refusal(401, "stale_timestamp");
        if (!HEX32.matcher(nonce).matches()) return new Refusal(400, "bad_nonce");
        String target = ex.getRequestURI().getRawPath() + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery());
        String message = String.join("\n", "SD-REGISTRY-REQUEST-V1", "com.example.app", "https://" + h.getFirst("Host").toLowerCase(Locale.ROOT),
                "POST", target, sha256Hex(body), ts, nonce, sha256Hex(value.getBytes(StandardCharsets.US_ASCII)));
        boolean signed = false;
        for (java.security.PublicKey key : installKeys.values()) {
            try {
                java.security.Signature verifier = java.security.Signature.getInstance("SHA256withRSA");
                verifier.initVerify(key);
                verifier.update(message.getBytes(StandardCharsets.UTF_8));
                signed |= verifier.verify(java.util.Base64.getDecoder().decode(signature));
            } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
                // not this key
            }
        }
        if (!signed) return new Refusal(401, "bad_signature");
        if (!registryNonces.add(nonce)) return new Refusal(409, "nonce_reused");
        return null;
    }

    /** The companion campaign actions taken, in order: "claim:{campaign id}", else "{action}:{delivery}". */
    private final List<String> campaignActions = new ArrayList<>();

    public synchronized List<String> campaignActions() {
        return new ArrayList<>(campaignActions);
    }

    /** The companion campaign list (/companion/config.json, any query): the data file companion_config.json, else none. */
    private void campaignConfig(HttpExchange ex) throws IOException {
        Path f = accountData.resolve("companion_config.json");
        if (Files.exists(f)) send(ex, 200, Json.parse(Files.readString(f)));
        else send(ex, 200, Json.parse("{\"schema\": 1, \"campaigns\": []}"));
    }

    /**
     * A companion campaign action (/api/companion/{claim|visible|click|cancel}/, a JSON post over
     * https, signed as the transport's): "claim" is allowed for a listed campaign of the same epoch
     * and answers it with the delivery; the others are accepted for a delivery.
     */
    private void campaignAction(HttpExchange ex) throws IOException {
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                answer = campaignCall(ex, body);
            }
        } catch (RuntimeException e) {
            answer = new Refusal(400, "bad_request");
        }
        if (answer instanceof Refusal) send(ex, ((Refusal) answer).code, err(((Refusal) answer).error));
        else send(ex, 200, answer);
    }

    private Object campaignCall(HttpExchange ex, byte[] body) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) return new Refusal(405, "post_required");
        String action = ex.getRequestURI().getRawPath().substring((PREFIX + "companion/").length()).replaceAll("/+$", "");
        if (!java.util.Arrays.asList("claim", "visible", "click", "cancel").contains(action)) return new Refusal(404, "not_found");
        Refusal unsigned = registryRefusal(ex, body);
        if (unsigned != null) return unsigned;
        Map<String, Object> request = (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
        String delivery = str(request, "delivery");
        if (!HEX32.matcher(delivery).matches()) return new Refusal(400, "bad_delivery");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", Boolean.TRUE);
        if (!action.equals("claim")) {
            campaignActions.add(action + ":" + delivery);
            out.put("accepted", Boolean.TRUE);
            return out;
        }
        Path f = accountData.resolve("companion_config.json");
        List<Object> listed = Files.exists(f) ? (List<Object>) ((Map<String, Object>) Json.parse(Files.readString(f))).get("campaigns") : new ArrayList<>();
        for (Object c : listed) {
            Map<String, Object> campaign = (Map<String, Object>) c;
            if (!str(campaign, "id").equals(str(request, "id")) || !str(campaign, "epoch").equals(str(request, "epoch"))) continue;
            campaignActions.add("claim:" + str(campaign, "id"));
            out.put("allowed", Boolean.TRUE);
            out.put("campaign", campaign);
            out.put("delivery", delivery);
            return out;
        }
        return new Refusal(404, "unknown_campaign");
    }
}
