/*
 * Routes each site page a screen requested to that screen by testing its concrete Activity class.
 * List and search screens get cards plus a paging flag, episode screens get episode lists, and
 * server screens get ServerItem sources. For several server screens a JSON settings answer comes
 * first: setFields copies it onto the screen by reflection, and the screen then requests its page,
 * whose answer returns through onSources and onSource. Those add items, some deduplicated under a
 * synchronized seen set, and showSources refreshes the screen. Lists are mostly appended on the
 * request thread, and views change only inside runOnUiThread.
 */
package hc;

import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;

import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;

import android.app.Activity;
import android.view.View;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_HB.Activity.List_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;
import com.garvenix.orgss.Server_CM.Activity.Episeod_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.List_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.SearchActivity_CM;
import com.garvenix.orgss.Server_CM.Activity.Server_Activity_CM;
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;
import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.SearchActivity_FO;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;

import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.SearchActivity_MP;
import com.garvenix.orgss.Server_YO.Activity.Episeod_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.List_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;

import com.garvenix.orgss.Server_ZO.Activity.List_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.SearchActivity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.SearchActivity_FH;
import com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH;
import com.garvenix.orgss.Server_FS.Activity.List_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS;
import com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS;
import com.garvenix.orgss.Server_SV.Activity.List_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV;
import com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV;
import com.garvenix.orgss.Server_MO.Activity.Episeod_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.List_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo;
import com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO;
import com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.List_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO;
import com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO;
import com.garvenix.orgss.Server_SA.Activity.List_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA;
import com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA;

import com.garvenix.orgss.Server_PO.Activity.List_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO;
import com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO;

import ec.UiRunnable;

import fc.ServerAdapter;

import java.util.List;

/**
 * Where a site page that a screen asked for goes: category and search grids get its cards (an
 * empty page ends the paging), an episode screen its episodes, a server screen its sources. Runs
 * on the request's thread; the views are touched on the main thread.
 */
public final class SiteDispatch {
    private SiteDispatch() {
    }

    /**
     * type is the request kind chosen by the caller, and its meaning depends on the screen. CM
     * uses 0 for the watch page and 1 or another value for source pages; FH uses 4, FS 2, SV 1, RO
     * 17 and SA 1 for their own special answers. The cards are parsed up front with url as the
     * base, whichever screen the page is for.
     */
    public static void onPage(Activity owner, String body, String url, int type) {
        List<TitleItem> cards = SitePages.cards(body, url);
        // PO's list and search screens are served by their own helper and skip the chain below.
        if (owner instanceof List_Activity_PO || owner instanceof SearchActivity_PO) {
            onCardsPo(owner, cards);
            return;
        }
        if (owner instanceof Server_Activity_CM) {
            Server_Activity_CM a = (Server_Activity_CM) owner;
            if (type == 0) {
                // The watch page names its episode by id; the servers come from posting it.
                org.jsoup.nodes.Element id = SitePages.parse(body, url).selectFirst("[data-id]");
                // A watch page with no element carrying data-id gives no episode to post, so the
                // retry row shows.
                if (id == null) {
                    onFailure(a);
                } else {
                    Server_Activity_CM.requestEpisodeById(a, id.attr("data-id"));
                }
            } else {
                // Each source link on the page is probed; kind 1 uses probeUrl, and any other
                // non-zero kind uses probeUrlAlt.
                for (String link : SitePages.sources(body, url)) {
                    if (type == 1) {
                        a.probeUrl(link);
                    } else {
                        a.probeUrlAlt(link);
                    }
                }
            }
        } else if (owner instanceof List_Activity_HB) {
            List_Activity_HB a = (List_Activity_HB) owner;
            a.runOnUiThread(() -> {
                // showCards returns the adapter, which is kept on the screen. finished becomes
                // true on an empty page, and isLoading is cleared only after the cards are shown.
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.finished = cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_HB) {
            Server_Activity_HB a = (Server_Activity_HB) owner;
            for (String link : SitePages.sources(body, url)) {
                // The label number is the list size plus one, taken before the add, so three links
                // on an empty list are numbered 1, 2, 3. The referer is the screen's own referer
                // when set, else this page's address.
                a.videoItems.add(new ServerItem(link, "سيرفر : " + (a.videoItems.size() + 1), a.episode, a.title, a.detailUrl, a.referer != null ? a.referer : url));
            }
            // Sources are appended on the request thread; only the display step is posted to the
            // main thread.
            a.runOnUiThread(new UiRunnable(a, 2));
        } else if (owner instanceof List_Activity_CM) {
            List_Activity_CM a = (List_Activity_CM) owner;
            a.runOnUiThread(() -> {
                a.listAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.listUrl);
                // lastPage is true when the page held no cards.
                a.lastPage = cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof SearchActivity_CM) {
            SearchActivity_CM a = (SearchActivity_CM) owner;
            a.runOnUiThread(() -> {
                a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.resultItems, cards, a.mainUrl);
                a.lastPage = cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Episeod_Activity_CM) {
            Episeod_Activity_CM a = (Episeod_Activity_CM) owner;
            // Episodes are parsed and appended here, then the adapter is rebuilt over the whole
            // list on the main thread.
            a.episodes.addAll(SitePages.episodes(body, url, a.title, a.imageUrl, null));
            a.runOnUiThread(() -> a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes));
        } else if (owner instanceof List_Activity_BN) {
            List_Activity_BN a = (List_Activity_BN) owner;
            // BN's list only shows the cards; no paging flag or loading flag is touched.
            a.runOnUiThread(() -> a.adapter = SiteScreens.showCards(a, a.recyclerView, a.manager, a.items, cards, a.murl));
        } else if (owner instanceof List_Activity_FO) {
            List_Activity_FO a = (List_Activity_FO) owner;
            a.runOnUiThread(() -> {
                a.listAdapter = SiteScreens.showCards(a, a.recyclerList, a.gridManager, a.items, cards, a.mainUrl);
                // FO keeps the opposite flag: hasMore is true while pages still bring cards.
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof SearchActivity_FO) {
            SearchActivity_FO a = (SearchActivity_FO) owner;
            a.runOnUiThread(() -> {
                a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridManager, a.resultItems, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Episeod_Activity_FO) {
            Episeod_Activity_FO a = (Episeod_Activity_FO) owner;
            a.episodes.addAll(SitePages.episodes(body, url, a.title, a.imageUrl, null));
            a.runOnUiThread(() -> a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes));
        } else if (owner instanceof List_Activity_MP) {
            List_Activity_MP a = (List_Activity_MP) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.isLastPage = cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof SearchActivity_MP) {
            SearchActivity_MP a = (SearchActivity_MP) owner;
            a.runOnUiThread(() -> {
                a.progressBar.setVisibility(View.GONE);
                a.gridSpanHandler = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.gridViewList, cards, a.url);
                // Here isScrolling takes the end-of-results value: true after an empty page, false
                // otherwise.
                a.isScrolling = cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_PM) {
            Server_Activity_PM a = (Server_Activity_PM) owner;
            for (String link : SitePages.sources(body, url)) {
                // PM passes detailUrl both as the detail page and as the referer, not the address
                // of the page read.
                a.servers.add(new ServerItem(link, "سيرفر : " + (a.servers.size() + 1), a.episodeTitle, a.episodeName, a.detailUrl, a.detailUrl));
            }
            a.runOnUiThread(new UiRunnable(a, 2));
        } else if (owner instanceof Server_Activity_MP) {
            Server_Activity_MP a = (Server_Activity_MP) owner;
            for (String link : SitePages.sources(body, url)) {
                a.parsedArrayList.add(new ServerItem(link, "سيرفر : " + (a.parsedArrayList.size() + 1), a.eps, a.name, a.postUrl, a.referer != null ? a.referer : url));
            }
            a.runOnUiThread(new UiRunnable(a, 2));
        } else if (owner instanceof List_Activity_PM) {
            List_Activity_PM a = (List_Activity_PM) owner;
            a.runOnUiThread(() -> {
                a.gridAdapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.hasNextPage = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof List_Activity_YO) {
            List_Activity_YO a = (List_Activity_YO) owner;
            // YO's list only shows the cards, with no paging or loading flag.
            a.runOnUiThread(() -> a.listAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.originalTvData, cards, a.mainUrl));
        } else if (owner instanceof Episeod_Activity_YO) {
            Episeod_Activity_YO a = (Episeod_Activity_YO) owner;
            // YO's episodes carry the screen's contentType; the other episode screens pass null
            // there.
            a.episodes.addAll(SitePages.episodes(body, url, a.title, a.imageUrl, a.contentType));
            a.runOnUiThread(() -> a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.layoutManager, a.episodes));
        } else if (owner instanceof Server_Activity_YO) {
            Server_Activity_YO a = (Server_Activity_YO) owner;
            for (String link : SitePages.sources(body, url)) {
                // YO's sources use the screen's referer as is and are shown directly with
                // showServers.
                a.items.add(new ServerItem(link, "سيرفر : " + (a.items.size() + 1), a.episodeTitle, a.name, a.detailUrl, a.referer));
            }
            a.runOnUiThread(() -> SiteScreens.showServers(a, a.recyclerView, a.items));
        } else if (owner instanceof List_Activity_ZO) {
            List_Activity_ZO a = (List_Activity_ZO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.itemList, cards, a.mainUrl);
                a.hasMorePages = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof SearchActivity_ZO) {
            SearchActivity_ZO a = (SearchActivity_ZO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.baseUrl);
                a.hasMorePages = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_ZO) {
            Server_Activity_ZO a = (Server_Activity_ZO) owner;
            for (String link : SitePages.sources(body, url)) {
                // seenUrls.add is false for a link already listed, so a repeat is skipped and the
                // numbering stays consecutive. The episode and name come from the screen's intent
                // extras, and the page address serves as the detail page.
                if (a.seenUrls.add(link)) {
                    a.items.add(new ServerItem(link, "سيرفر : " + (a.items.size() + 1), a.getIntent().getStringExtra("eps"), a.getIntent().getStringExtra("name"), url, a.cachedReferer != null ? a.cachedReferer : url));
                }
            }
            // hasLoaded is set on the request thread, before the list is shown.
            a.hasLoaded = true;
            a.runOnUiThread(() -> {
                SiteScreens.showServers(a, a.videoList, a.items);
                // showServers sets the RecyclerView's adapter, and the screen keeps it as its
                // ServerAdapter.
                a.serverAdapter = (ServerAdapter) a.videoList.getAdapter();
            });
        } else if (owner instanceof Server_Activity_FO) {
            Server_Activity_FO a = (Server_Activity_FO) owner;
            // The referer is chosen once for all links on this page: the cached referer when
            // present, else the detail page.
            String referer = a.cachedReferer != null ? a.cachedReferer : a.detailUrl;
            for (String link : SitePages.sources(body, url)) {
                a.items.add(new ServerItem(link, "سيرفر : " + (a.items.size() + 1), a.episodeTitle, a.name, a.detailUrl, referer));
            }
            a.runOnUiThread(new UiRunnable(a, 2));
        } else if (owner instanceof List_Activity_FH) {
            List_Activity_FH a = (List_Activity_FH) owner;
            a.runOnUiThread(() -> {
                a.gridAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loadingMore = false;
            });
        } else if (owner instanceof SearchActivity_FH) {
            SearchActivity_FH a = (SearchActivity_FH) owner;
            a.runOnUiThread(() -> {
                a.resultAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.results, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Server_Activity_FH) {
            Server_Activity_FH a = (Server_Activity_FH) owner;
            if (type == 4) {
                // The server settings; then the episode's watch page is read.
                if (setFields(a, body)) {
                    // Settings may set watchLink by name through setFields; without it the detail
                    // page is read instead.
                    a.loadPage(a.watchLink != null ? a.watchLink : a.detailUrl);
                }
            } else {
                // Every other FH kind is a page of sources.
                onSources(a, body, url, type);
            }
        } else if (owner instanceof List_Activity_FS) {
            List_Activity_FS a = (List_Activity_FS) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.movies, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof SearchActivity_FS) {
            SearchActivity_FS a = (SearchActivity_FS) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.results, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_FS) {
            Server_Activity_FS a = (Server_Activity_FS) owner;
            if (type == 2) {
                // The page is opened in the screen's off-screen WebView, whose client reads it once loaded.
                a.runOnUiThread(() -> a.webView.loadDataWithBaseURL(url, body, "text/html", "utf-8", null));
            } else {
                onSources(a, body, url, type);
            }
        } else if (owner instanceof List_Activity_SV) {
            List_Activity_SV a = (List_Activity_SV) owner;
            a.runOnUiThread(() -> {
                a.listAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.baseUrl);
                a.isLastPage = cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof SearchActivity_SV) {
            SearchActivity_SV a = (SearchActivity_SV) owner;
            a.runOnUiThread(() -> {
                SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.isSearching = cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_SV) {
            Server_Activity_SV a = (Server_Activity_SV) owner;
            // Both conditions must hold: a kind-1 answer that does not start with "{" is treated
            // as a source page, not as settings.
            if (type == 1 && body.trim().startsWith("{")) {
                // The server settings; then the episode's page is read through the proxy.
                if (setFields(a, body)) {
                    a.fetchPageWithProxy(a.detailUrl);
                }
            } else {
                onSources(a, body, url, type);
            }
        } else if (owner instanceof List_Activity_RO) {
            List_Activity_RO a = (List_Activity_RO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof SearchActivity_RO) {
            SearchActivity_RO a = (SearchActivity_RO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.results, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Episeod_Activity_RO) {
            Episeod_Activity_RO a = (Episeod_Activity_RO) owner;
            for (EpisodeItem e : SitePages.episodes(body, url, a.title, a.image, a.type)) {
                // Each parsed episode is rebuilt as a model.EpisodeItem carrying the screen's
                // metadata, with a.image used for both the image and the poster.
                a.episodes.add(new model.EpisodeItem(e.title, e.url, a.title, a.image, e.detailUrl, a.image, a.genres, a.year, a.episodeCount, a.type, a.description));
            }
            a.runOnUiThread(() -> a.adapter = SiteScreens.showEpisodes(a, a.recyclerView, a.linearLayoutManager, a.episodes));
        } else if (owner instanceof Server_Activity_RO) {
            Server_Activity_RO a = (Server_Activity_RO) owner;
            if (type == 17) {
                // The server settings; then the episode's page is read.
                if (setFields(a, body)) {
                    // Only after the settings are set is the episode page read, since the screen's
                    // fields may come from them.
                    Server_Activity_RO.fetchWithClient(a, a.detailUrl);
                }
            } else {
                onSources(a, body, url, type);
            }
        } else if (owner instanceof List_Activity_SA) {
            List_Activity_SA a = (List_Activity_SA) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.allItems, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof SearchActivity_SA) {
            SearchActivity_SA a = (SearchActivity_SA) owner;
            a.runOnUiThread(() -> {
                a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.searchResults, cards, a.mainUrl);
                a.hasMorePages = !cards.isEmpty();
                a.isLoading = false;
            });
        } else if (owner instanceof Server_Activity_SA) {
            Server_Activity_SA a = (Server_Activity_SA) owner;
            if (type == 1) {
                // The server settings; then the episode's page is read.
                if (setFields(a, body)) {
                    // Like the other settings branches, a false result from setFields has already
                    // shown the retry row, so nothing is read.
                    Server_Activity_SA.fetchHosterI(a, a.detailUrl);
                }
            } else {
                onSources(a, body, url, type);
            }
        } else if (owner instanceof List_Activity_MO) {
            List_Activity_MO a = (List_Activity_MO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridManager, a.itemList, cards, a.baseUrl);
                // endReached becomes true on an empty page.
                a.endReached = cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof SearchActivity_Mo) {
            SearchActivity_Mo a = (SearchActivity_Mo) owner;
            a.runOnUiThread(() -> {
                a.searchAdapter = SiteScreens.showCards(a, a.recyclerView, a.gridManager, a.items, cards, a.baseUrl);
                a.endReached = cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof Episeod_Activity_MO) {
            Episeod_Activity_MO a = (Episeod_Activity_MO) owner;
            a.items.addAll(SitePages.episodes(body, url, a.title, a.image, null));
            a.runOnUiThread(() -> a.adapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.items));
        } else if (owner instanceof Server_Activity_MO) {
            // The qualities of the episode: each source on its page, sent with the page as referer.
            Server_Activity_MO a = (Server_Activity_MO) owner;
            // The links are extracted on the request thread, but they are added to qualityList on
            // the main thread because the adapter reads that list.
            List<String> links = SitePages.sources(body, url);
            a.runOnUiThread(() -> {
                for (String link : links) {
                    a.qualityList.add(new ServerItem(link, "سيرفر : " + (a.qualityList.size() + 1), a.episode, a.episodeName, a.detailUrl, url));
                }
                // The screen's adapter holds qualityList itself.
                a.progressBar.setVisibility(View.GONE);
                // The not-found text shows only when no quality has been listed after this page.
                a.findViewById(R.id.text_not).setVisibility(a.qualityList.isEmpty() ? View.VISIBLE : View.GONE);
                a.qualityAdapter.notifyDataSetChanged();
            });
        } else if (owner instanceof com.garvenix.orgss.Server_SO.Activity.List_Activity_SO) {
            com.garvenix.orgss.Server_SO.Activity.List_Activity_SO a = (com.garvenix.orgss.Server_SO.Activity.List_Activity_SO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.mainUrl);
                a.hasMore = !cards.isEmpty();
                a.loading = false;
            });
        } else if (owner instanceof com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO) {
            // Each episode link carries its sources (a JSON list) in data-sources, for the server screen.
            com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO a = (com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO) owner;
            // absUrl resolves each href against the url given to parse. An entry without
            // data-sources stores null for its sources.
            for (org.jsoup.nodes.Element e : SitePages.parse(body, url).select(".episodes a[href]")) {
                a.episodes.add(new model.EpisodeItem(e.text(), e.absUrl("href"), a.title, a.imageUrl, url, a.imageUrl, a.genres, a.year, a.episodeCount, a.type, a.description,
                        e.hasAttr("data-sources") ? e.attr("data-sources") : null));
            }
            a.runOnUiThread(new androidx.activity.h_2(a, 5));
        } else if (owner instanceof com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) {
            // The server settings; then the episode's sources are sent to their servers.
            com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO a = (com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) owner;
            // processSources runs only when every setting was applied.
            if (setFields(a, body)) {
                a.processSources();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) {
            // The server settings; then the episode's page is read with the site's cookie and referer.
            com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO a = (com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) owner;
            if (setFields(a, body)) {
                a.fetchPage(a.detailUrl);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.List_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.gridLayoutManager, a.items, cards, a.mainUrl);
                a.isLastPage = cards.isEmpty();
                a.loading = false;
            });
        }
        // This check stands outside the else-if chain above, so it runs whichever branch there
        // matched.
        if (owner instanceof com.garvenix.orgss.Server_BO.Activity.List_Activity_BO) {
            // BO's list reads a document query: the cards are its documents, and the last one is
            // the cursor the next page starts at. An empty page ends the paging (loading stays set).
            com.garvenix.orgss.Server_BO.Activity.List_Activity_BO a = (com.garvenix.orgss.Server_BO.Activity.List_Activity_BO) owner;
            // Only a non-empty page moves the cursor; after an empty page the previous cursor is
            // kept. For a last document named ".../documents/Movies/m9" with a name field of "X",
            // lastValue becomes "X" and lastReference the full path.
            List<org.json.JSONObject> docs = FirestoreDocs.documents(body);
            if (!docs.isEmpty()) {
                org.json.JSONObject last = docs.get(docs.size() - 1);
                a.lastValue = FirestoreDocs.field(last, "name");
                a.lastReference = last.optString("name");
            }
            // The cards' links are rebuilt on the store root of url by FirestoreDocs.link.
            List<TitleItem> found = FirestoreDocs.cards(body, url);
            a.runOnUiThread(() -> {
                // The previous adapter's item list is reused, so new cards join the earlier ones;
                // the first page starts from a new list.
                a.loadedItems = SiteScreens.showCards(a, a.videoList, a.gridLayoutManager,
                        a.loadedItems != null ? a.loadedItems.items : new java.util.ArrayList<>(), found, a.firestoreWitcher);
                a.loading = found.isEmpty();
            });
        }

    }

    /**
     * Server settings (a JSON object) for a server screen: each value is set on the screen's public
     * text field of its name. Settings that can't be read show the retry row; false then.
     */
    public static boolean setFields(Activity screen, String body) {
        // Keys are applied in the JSON object's order. A key with no public field of that name
        // throws inside the loop, so fields set before it keep their new values while the method
        // still returns false.
        try {
            org.json.JSONObject settings = new org.json.JSONObject(body);
            for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                java.lang.reflect.Field field = screen.getClass().getField(key);
                // A matching public field of another type is skipped without error.
                if (field.getType() == String.class) {
                    field.set(screen, settings.getString(key));
                }
            }
            return true;
        } catch (org.json.JSONException | ReflectiveOperationException | NullPointerException e) {
            onFailure(screen);
            return false;
        }
    }

    /**
     * A page read by a server screen's source lookups (see callback.SourceCallback): its sources
     * are listed, and the list shown. A page that could not be read (null) adds none; for FH's
     * watch page (kind 8) the retry row shows instead.
     */
    public static void onSources(Activity owner, String body, String url, int type) {
        // Without a label, each source is numbered instead.
        onSources(owner, body, url, type, null);
    }

    /** As above; the sources are labelled with the server's name where one is given (RO). */
    public static void onSources(Activity owner, String body, String url, int type, String label) {
        // PO's server pages are handled before the null-body check, so a null body reaches
        // onVideoPo, which adds nothing and still refreshes the screen.
        if (owner instanceof Server_Activity_PO) {
            onVideoPo((Server_Activity_PO) owner, body, url, label);
            return;
        }
        if (body == null && type == 8 && owner instanceof Server_Activity_FH) {
            onFailure(owner);
            return;
        }
        for (String link : SitePages.sources(body, url)) {
            // The seen set and the list change under the set's lock, so the check, the numbering
            // and the add happen as one step; a repeated link is dropped.
            if (owner instanceof com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) {
                com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO so = (com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) owner;
                synchronized (so.seenKeys) {
                    if (so.seenKeys.add(link)) {
                        so.loadedItems.add(new ServerItem(link, label != null ? label : "سيرفر : " + (so.loadedItems.size() + 1), so.episodeNumber, so.episodeName, so.detailUrl, url));
                    }
                }
                // SO is fully handled above, so it skips the RO and onSource paths.
                continue;
            }
            if (owner instanceof Server_Activity_RO) {
                Server_Activity_RO ro = (Server_Activity_RO) owner;
                // RO does not deduplicate here: a link that appears twice is listed twice, under
                // two numbers.
                ro.loadedItems.add(new ServerItem(link, label != null ? label : "سيرفر : " + (ro.loadedItems.size() + 1), ro.episodeNumber, ro.episodeName, ro.detailUrl, url));
            } else {
                // The remaining screens go through onSource, with the page's address as referer.
                onSource(owner, link, url);
            }
        }
        // The screen is refreshed once per page, after all its links are added, even when none
        // were found.
        showSources(owner);
    }

    /** Shows the sources a server screen has found so far (on the main thread). */
    public static void showSources(Activity owner) {
        // SO, JO and BO are tested before the chain below. Any other screen that is not SA, RO, FS
        // or SV reaches the final cast to Server_Activity_FH, which throws ClassCastException for
        // a screen of another class.
        if (owner instanceof com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) {
            com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO.refreshOnUiThread((com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO) owner);
            return;
        }
        if (owner instanceof com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) {
            com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO.refreshUi((com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) owner);
            return;
        }
        if (owner instanceof com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) {
            com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO.updateServerListUi((com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) owner);
            return;
        }
        if (owner instanceof Server_Activity_SA) {
            ((Server_Activity_SA) owner).refreshOnUiThread();
        } else if (owner instanceof Server_Activity_RO) {
            Server_Activity_RO.runOnUi((Server_Activity_RO) owner);
        } else if (owner instanceof Server_Activity_FS) {
            Server_Activity_FS.postUiUpdate((Server_Activity_FS) owner);
        } else if (owner instanceof Server_Activity_SV) {
            Server_Activity_SV.hideLoadingOnUiThread((Server_Activity_SV) owner);
        } else {
            ((Server_Activity_FH) owner).postUi();
        }
    }

    /**
     * A source found by Server_Activity_FS, Server_Activity_SV or Server_Activity_FH (the last two
     * list each once), sent with the page it was found on.
     */
    public static void onSource(Activity owner, String link, String referer) {
        // Only JO, BO, SV and FH check for repeats. SA, RO and FS add every link they are given,
        // so a link seen twice appears twice.
        if (owner instanceof com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) {
            // --- jo --- each source once
            com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO jo = (com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO) owner;
            synchronized (jo.seenKeys) {
                if (jo.seenKeys.add(link)) {
                    // Numbering and the add happen under the same lock as the seen check, so two
                    // callers cannot take the same number.
                    jo.loadedItems.add(new ServerItem(link, "سيرفر : " + (jo.loadedItems.size() + 1), jo.episodeNumber, jo.episodeName, jo.detailUrl, referer));
                }
            }
            return;
        }

        if (owner instanceof com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) {
            com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO bo = (com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO) owner;
            synchronized (bo.seenUrls) {
                if (bo.seenUrls.add(link)) {
                    bo.serverEntries.add(new ServerItem(link, "سيرفر : " + (bo.serverEntries.size() + 1), bo.animeTitle, bo.animeName2, bo.detailUrl, referer));
                }
            }
            return;
        }
        if (owner instanceof Server_Activity_SA) {
            Server_Activity_SA sa = (Server_Activity_SA) owner;
            // SA adds without a seen check.
            sa.linkList.add(new ServerItem(link, "سيرفر : " + (sa.linkList.size() + 1), sa.episodeName, sa.showName, sa.detailUrl, referer));
            return;
        }
        if (owner instanceof Server_Activity_RO) {
            Server_Activity_RO ro = (Server_Activity_RO) owner;
            ro.loadedItems.add(new ServerItem(link, "سيرفر : " + (ro.loadedItems.size() + 1), ro.episodeNumber, ro.episodeName, ro.detailUrl, referer));
            return;
        }
        if (owner instanceof Server_Activity_SV) {
            Server_Activity_SV sv = (Server_Activity_SV) owner;
            synchronized (sv.seenUrls) {
                if (sv.seenUrls.add(link)) {
                    sv.servers.add(new ServerItem(link, "سيرفر : " + (sv.servers.size() + 1), sv.episodes, sv.title, sv.detailUrl, referer));
                }
            }
            return;
        }
        if (owner instanceof Server_Activity_FS) {
            Server_Activity_FS fs = (Server_Activity_FS) owner;
            fs.loadedItems.add(new ServerItem(link, "سيرفر : " + (fs.loadedItems.size() + 1), fs.episodeName, fs.showName, fs.detailUrl, referer));
            return;
        }
        // Any owner not matched above must be Server_Activity_FH, or this cast throws.
        Server_Activity_FH a = (Server_Activity_FH) owner;
        synchronized (a.seenKeys) {
            if (a.seenKeys.add(link)) {
                a.loadedItems.add(new ServerItem(link, "سيرفر : " + (a.loadedItems.size() + 1), a.episodeNumber, a.episodeName, a.detailUrl, referer));
            }
        }
    }

    /** The retry row of the screen a failed request was for (on the main thread). */
    public static void onFailure(Activity owner) {
        // All view changes happen on the main thread. The explicit CM, HB and FO tests come before
        // the class-name prefix tests, because those screens use their own views and retry helpers
        // rather than the shared ids.
        owner.runOnUiThread(() -> {
            if (owner instanceof Server_Activity_CM) {
                Server_Activity_CM a = (Server_Activity_CM) owner;
                a.progressAnimation.setVisibility(View.GONE);
                Server_Activity_CM.showRetryState(a);
            } else if (owner instanceof Episeod_Activity_CM) {
                owner.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                Episeod_Activity_CM.showRetry((Episeod_Activity_CM) owner);
            } else if (owner instanceof Server_Activity_HB) {
                Server_Activity_HB a = (Server_Activity_HB) owner;
                a.progressVideo.setVisibility(View.GONE);
                Server_Activity_HB.showRetry(a);
            } else if (owner instanceof Server_Activity_FO) {
                Server_Activity_FO a = (Server_Activity_FO) owner;
                a.progressBar.setVisibility(View.GONE);
                Server_Activity_FO.showRetry(a);
            } else if (owner.getClass().getSimpleName().startsWith("Server_Activity")) {
                // Any other server screen, matched by the prefix of its simple class name, is
                // expected to have progressBar_video, linear_check and retry_button in its layout.
                owner.findViewById(R.id.progressBar_video).setVisibility(View.GONE);
                SiteScreens.showRetry(owner, R.id.linear_check, R.id.retry_button);
            } else if (owner.getClass().getSimpleName().startsWith("Episeod_Activity")) {
                // Other episode screens share progressBar2, textView_home_eps and
                // retry_button_eps; Episeod_Activity_CM was caught earlier by its own test.
                owner.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                SiteScreens.showRetry(owner, R.id.textView_home_eps, R.id.retry_button_eps);
            } else if (owner instanceof SearchActivity_PO) {
                ((SearchActivity_PO) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_FO) {
                ((SearchActivity_FO) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_FH) {
                ((SearchActivity_FH) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_FS) {
                ((SearchActivity_FS) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_SV) {
                ((SearchActivity_SV) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_Mo) {
                ((SearchActivity_Mo) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_RO) {
                ((SearchActivity_RO) owner).showNoInternet();
            } else if (owner instanceof SearchActivity_SA) {
                ((SearchActivity_SA) owner).showNoInternet();
            } else {
                // Any remaining screen, including search screens not listed above, gets the list
                // layout's retry row.
                owner.findViewById(R.id.progressBar2).setVisibility(View.GONE);
                SiteScreens.showRetry(owner, R.id.linear_check_list, R.id.retry_button_list);
            }
        });
    }

    /** A page of cards for PO's list or search grid; an empty page ends the paging. */
    private static void onCardsPo(Activity owner, List<TitleItem> cards) {
        // Both PO branches do the same work on their own screen class: reachedEnd becomes true on
        // an empty page, and loading is cleared last.
        if (owner instanceof List_Activity_PO) {
            List_Activity_PO a = (List_Activity_PO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.reachedEnd = cards.isEmpty();
                a.loading = false;
            });
        } else {
            SearchActivity_PO a = (SearchActivity_PO) owner;
            a.runOnUiThread(() -> {
                a.adapter = SiteScreens.showCards(a, a.recyclerView, a.layoutManager, a.items, cards, a.mainUrl);
                a.reachedEnd = cards.isEmpty();
                a.loading = false;
            });
        }
    }

    /**
     * A server page read by Server_Activity_PO: its video address (a download link where there
     * is one, else the first address on it) is listed once, under the server's label, with the
     * page as referer; the list is shown. A page that could not be read adds none.
     */
    private static void onVideoPo(Server_Activity_PO a, String body, String url, String label) {
        // A null body skips extraction, but the screen is still refreshed at the end.
        if (body != null) {
            // A download link takes precedence; the first video address is used only when there is
            // none.
            String link = Server_Activity_PO.extractDownloadUrl(body);
            if (link == null) {
                link = Server_Activity_PO.extractVideoUrl(body);
            }
            synchronized (a.seenUrls) {
                // The null check sits inside the lock together with the seen check. label is
                // stored as given, so a call without a label leaves the item unlabelled.
                if (link != null && a.seenUrls.add(link)) {
                    a.items.add(new ServerItem(link, label, a.eps, a.name, a.detailUrl, url));
                }
            }
        }
        // Posted even when nothing was added, so every page answer reaches the screen's display
        // step.
        a.runOnUiThread(new UiRunnable(a, 2));
    }
}
