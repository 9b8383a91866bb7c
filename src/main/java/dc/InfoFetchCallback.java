/*
 * Serves both as the submit listener of many site search screens and as the page listener of the
 * BN server screen, choosing its work from the runtime class of owner. A submitted query is tested
 * against the search screen classes one by one. The paged screens store the query, reset their
 * page and result list, show their progress bar and start their own static loader; the PM, HB, YO,
 * SO and BN screens instead hand one "?s=" address to SiteScreens.search. onResult and onError
 * cast owner to Server_Activity_BN, and fetch routes a page's text either to owner or to those two
 * methods.
 */
package dc;

import com.garvenix.orgss.Server_PM.Activity.SearchActivity_PM;

import com.garvenix.orgss.Server_MP.Activity.SearchActivity_MP;

import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.garvenix.orgss.Server_BN.Activity.SearchActivity_BN;
import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_CM.Activity.SearchActivity_CM;
import com.garvenix.orgss.Server_FH.Activity.SearchActivity_FH;
import com.garvenix.orgss.Server_FO.Activity.SearchActivity_FO;
import com.garvenix.orgss.Server_HB.Activity.SearchActivity_HB;
import com.garvenix.orgss.Server_YO.Activity.SearchActivity_YO;
import com.garvenix.orgss.Server_ZO.Activity.SearchActivity_ZO;

import ec.UiRunnable;

import f3.RequestExecutor;

import hc.SitePages;
import hc.SiteScreens;

/**
 * Search and server answers of the site screens. The query box of a search screen: a submitted
 * query reads the site's search page (SearchActivity_BN: mainUrl + "?s=" + the query;
 * SearchActivity_FO: its paged search from page 1) and shows the cards found. The episode page of
 * Server_Activity_BN: its source links are offered to the screen one by one.
 */
public final class InfoFetchCallback implements SearchView.OnQueryTextListener, RequestExecutor.Listener {
    /**
     * Typed as Object, so nothing at construction ties it to one screen; each callback finds its
     * screen by instanceof or a bare cast, and a wrong owner fails only when that callback runs.
     */
    public final Object owner;
    public final int type;

    public InfoFetchCallback(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    /**
     * Every branch returns true, which tells SearchView the query is handled, so it never starts
     * its own search action.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (owner instanceof SearchActivity_FO) {
            SearchActivity_FO a = (SearchActivity_FO) owner;
            // FO keeps the query encoded; for example "the matrix" becomes "the%20matrix", since
            // Uri.encode writes a space as %20. Page 1 and an emptied list make the load start
            // over.
            a.detailSuffix = Uri.encode(query);
            a.pageIndex = 1;
            a.resultItems.clear();
            // FO keeps its adapter and only tells it the list changed, whereas every other paged
            // screen below drops its adapter with setAdapter(null). The null check covers a search
            // submitted before any adapter was set.
            if (a.recyclerView.getAdapter() != null) {
                a.recyclerView.getAdapter().notifyDataSetChanged();
            }
            a.progressBar.setVisibility(View.VISIBLE);
            SearchActivity_FO.loadResults(a);
            return true;
        }
        if (owner instanceof SearchActivity_CM) {
            SearchActivity_CM a = (SearchActivity_CM) owner;
            a.searchQuery = Uri.encode(query);
            a.pageNumber = 1;
            a.resultItems.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            SearchActivity_CM.performSearch(a);
            return true;
        }
        if (owner instanceof SearchActivity_MP) {
            SearchActivity_MP a = (SearchActivity_MP) owner;
            a.query = Uri.encode(query);
            a.pageNum = 1;
            // Besides the page number, MP also resets isScrolling, as SV resets isSearching and Mo
            // and PO reset their end flags further down.
            a.isScrolling = false;
            a.gridViewList.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            SearchActivity_MP.loadDetailPage(a);
            return true;
        }
        if (owner instanceof SearchActivity_PM) {
            SearchActivity_PM a = (SearchActivity_PM) owner;
            a.searchText = query;
            a.statusText.setVisibility(View.GONE);
            // No paging here: the screen keeps the raw query, hides its status text and passes one
            // address, so query "a b" gives mainUrl + "?s=a%20b". The lambda stores the adapter
            // that SiteScreens.search hands back into the screen's own field.
            SiteScreens.search(a, a.mainUrl + "?s=" + Uri.encode(query), a.mainUrl, a.results, a.layoutManager, adapter -> a.searchAdapter = adapter);
            return true;
        }
        if (owner instanceof SearchActivity_ZO) {
            SearchActivity_ZO a = (SearchActivity_ZO) owner;
            a.queryParam = Uri.encode(query);
            a.pageNumber = 1;
            a.items.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            SearchActivity_ZO.fetchResults(a);
            return true;
        }
        if (owner instanceof SearchActivity_HB) {
            SearchActivity_HB a = (SearchActivity_HB) owner;
            a.searchQuery = query;
            a.statusText.setVisibility(View.GONE);
            SiteScreens.search(a, a.mainUrl + "?s=" + Uri.encode(query), a.mainUrl, a.results, a.gridManager, adapter -> a.adapter = adapter);
            return true;
        }
        if (owner instanceof SearchActivity_YO) {
            SearchActivity_YO a = (SearchActivity_YO) owner;
            a.query = query;
            // YO passes its referer field as the second argument where PM, HB, SO and BN pass
            // mainUrl, and it has no status text to hide.
            SiteScreens.search(a, a.mainUrl + "?s=" + Uri.encode(query), a.referer, a.searchResults, a.gridLayoutManager, adapter -> a.searchAdapter = adapter);
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) {
            com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS a = (com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) owner;
            // FS stores the query as typed, not encoded, unlike the other paged screens.
            a.searchQuery = query;
            a.pageNumber = 1;
            a.results.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS.fetchSearchResults(a);
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) {
            com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV a = (com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) owner;
            a.urlSuffix = Uri.encode(query);
            a.pageIndex = 1;
            a.isSearching = false;
            a.items.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV.fetchResults(a);
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo) {
            com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo a = (com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo) owner;
            a.query = Uri.encode(query);
            // Mo and RO restart at page 0; the other paged screens restart at page 1.
            a.currentPage = 0;
            a.endReached = false;
            a.items.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo.loadSearchResults(a);
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO) {
            com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO a = (com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO) owner;
            a.detailPath = Uri.encode(query);
            a.pageIndex = 0;
            a.results.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO.fetchResults(a);
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA) {
            com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA a = (com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA) owner;
            a.pathSearchMiddle = Uri.encode(query);
            a.currentPage = 1;
            a.searchResults.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA.loadSearchPage(a);
            return true;
        }
        if (owner instanceof SearchActivity_FH) {
            SearchActivity_FH a = (SearchActivity_FH) owner;
            a.pageSuffix = Uri.encode(query);
            a.pageNumber = 1;
            a.results.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            // The loader is chosen by a substring test, so any serverCheck holding the character
            // 1, such as "1" or "10", takes the first server and every other value takes the
            // second. A null serverCheck throws here.
            if (a.serverCheck.contains("1")) {
                SearchActivity_FH.loadSearchFirstServer(a);
            } else {
                SearchActivity_FH.loadSearchSecondServer(a);
            }
            return true;
        }
        if (owner instanceof com.garvenix.orgss.Server_SO.Activity.SearchActivity_SO) {
            com.garvenix.orgss.Server_SO.Activity.SearchActivity_SO a = (com.garvenix.orgss.Server_SO.Activity.SearchActivity_SO) owner;
            a.searchText = query;
            a.messageText.setVisibility(View.GONE);
            SiteScreens.search(a, a.mainUrl + "?s=" + Uri.encode(query), a.mainUrl, a.items, a.gridLayoutManager, adapter -> a.adapter = adapter);
            return true;
        }

        if (owner instanceof com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO) {
            // --- po ---: its paged search from page 1.
            com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO a = (com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO) owner;
            a.query = Uri.encode(query);
            a.pageNumber = 1;
            a.reachedEnd = false;
            a.items.clear();
            a.recyclerView.setAdapter(null);
            a.progressBar.setVisibility(View.VISIBLE);
            com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO.search(a);
            return true;
        }
        // An owner that matched none of the tests above is cast to SearchActivity_BN, so an owner
        // of any other class throws ClassCastException here instead of being ignored.
        SearchActivity_BN a = (SearchActivity_BN) owner;
        a.query = query;
        a.messageView.setVisibility(View.GONE);
        SiteScreens.search(a, a.mainUrl + "?s=" + Uri.encode(query), a.mainUrl, a.results, a.gridLayoutManager, adapter -> a.adapter = adapter);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to SearchView's default handling; searches run only on
        // submit.
        return false;
    }

    @Override
    public void onResult(String body) {
        Server_Activity_BN activity = (Server_Activity_BN) owner;
        // Each link that SitePages.sources finds in the body, read against detailUrl, is handed to
        // onLinkCaptured in turn. Only after the loop is the UiRunnable queued to the UI thread,
        // so that step comes after every link has been passed.
        for (String link : SitePages.sources(body, activity.detailUrl)) {
            Server_Activity_BN.onLinkCaptured(activity, link);
        }
        activity.runOnUiThread(new UiRunnable(activity, 2));
    }

    @Override
    public void onError(Exception e) {
        Server_Activity_BN activity = (Server_Activity_BN) owner;
        // Every failure gets the same handling and e is not read: the progress bar is hidden and
        // showChecking runs, both through runOnUiThread because they touch views.
        activity.runOnUiThread(() -> {
            activity.progressBar.setVisibility(View.GONE);
            Server_Activity_BN.showChecking(activity);
        });
    }

    /** Reads the page at url; its text goes to the owner when it is a listener (else to this). */
    public void fetch(String url) {
        // When owner is not a listener, the text lands in onResult above, which needs owner to be
        // a Server_Activity_BN. A listener owner gets the text directly, and this object's
        // onResult and onError are bypassed.
        extractor.SourceFetcher.get(url, null, null, owner instanceof RequestExecutor.Listener ? (RequestExecutor.Listener) owner : this);
    }
}
