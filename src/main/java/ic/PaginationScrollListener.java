/*
 * Loads the next page of a site's list or search grid when the user scrolls down to its last card.
 * onScrolled first checks the scroll direction and the last visible position, then finds the
 * owning screen by its class. If that screen is not already loading and may have more to show, it
 * sets the screen's loading flag, advances its page counter or offset, and calls the screen's own
 * loader. Nothing here clears the flag, so no further page is asked for that screen until
 * something else resets it.
 */
package ic;

import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;

import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.SearchActivity_MP;

import android.app.Activity;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.Server_CM.Activity.List_Activity_CM;
import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.SearchActivity_FH;
import com.garvenix.orgss.Server_CM.Activity.SearchActivity_CM;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_HB.Activity.List_Activity_HB;
import com.garvenix.orgss.Server_FO.Activity.SearchActivity_FO;
import com.garvenix.orgss.Server_ZO.Activity.List_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.SearchActivity_ZO;

/**
 * Paging of the site grids: when the last card comes into view and no page is loading while more
 * may follow, the next page is asked for.
 */
public final class PaginationScrollListener extends RecyclerView.OnScrollListener {
    /**
     * The screen whose fields this listener reads and changes; its class picks the branch, and an
     * owner matching no branch is left untouched.
     */
    public final Activity owner;
    /**
     * The grid whose last visible position and item count decide whether the end of the list is on
     * screen.
     */
    public final GridLayoutManager manager;
    /**
     * Read only in the SearchActivity_FH branch, where 0 runs the first server's search and any
     * other value runs the second's.
     */
    public final int type;

    public PaginationScrollListener(Activity owner, GridLayoutManager manager, int type) {
        this.owner = owner;
        this.manager = manager;
        this.type = type;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Upward scrolls and calls with no vertical movement are ignored, as is any position short
        // of the last card. With 20 cards, the check passes only once position 19 shows. With 0
        // cards, findLastVisibleItemPosition gives -1, which is not below 0 - 1, so a downward
        // scroll of an empty grid goes on to the branches.
        if (dy <= 0 || manager.findLastVisibleItemPosition() < manager.getItemCount() - 1) {
            return;
        }
        if (owner instanceof List_Activity_HB) {
            List_Activity_HB a = (List_Activity_HB) owner;
            // Each branch sets the flag before it advances the counter and loads. Scroll events
            // arriving while the page is fetched then fail this test, which keeps the same page
            // from being requested twice.
            if (!a.isLoading && !a.finished) {
                a.isLoading = true;
                a.startPage++;
                a.loadPage();
            }
        } else if (owner instanceof List_Activity_CM) {
            List_Activity_CM a = (List_Activity_CM) owner;
            if (!a.loading && !a.lastPage) {
                a.loading = true;
                a.pageIndex++;
                a.loadItems();
            }
        } else if (owner instanceof SearchActivity_CM) {
            SearchActivity_CM a = (SearchActivity_CM) owner;
            if (!a.loading && !a.lastPage) {
                a.loading = true;
                a.pageNumber++;
                // Unlike the list screens, the search screens are loaded through a static method
                // that takes the screen as its argument.
                SearchActivity_CM.performSearch(a);
            }
        } else if (owner instanceof List_Activity_FO) {
            List_Activity_FO a = (List_Activity_FO) owner;
            // Here paging goes on while hasMore is true, whereas other screens stop on a true end
            // marker such as lastPage.
            if (!a.loading && a.hasMore) {
                a.loading = true;
                a.pageIndex++;
                a.loadPage();
            }
        } else if (owner instanceof SearchActivity_FO) {
            SearchActivity_FO a = (SearchActivity_FO) owner;
            if (!a.loading && a.hasMore) {
                a.loading = true;
                a.pageIndex++;
                SearchActivity_FO.loadResults(a);
            }
        } else if (owner instanceof List_Activity_MP) {
            List_Activity_MP a = (List_Activity_MP) owner;
            if (!a.isLoading && !a.isLastPage) {
                a.isLoading = true;
                a.pageCounter++;
                a.fetchList();
            }
        } else if (owner instanceof SearchActivity_MP) {
            SearchActivity_MP a = (SearchActivity_MP) owner;
            // This search screen has no end marker; it pages only while isScrolling is false and a
            // query is present.
            if (!a.isLoading && !a.isScrolling && a.query != null) {
                a.isLoading = true;
                a.pageNum++;
                SearchActivity_MP.loadDetailPage(a);
            }
        } else if (owner instanceof List_Activity_PM) {
            List_Activity_PM a = (List_Activity_PM) owner;
            if (!a.isLoading && a.hasNextPage) {
                a.isLoading = true;
                a.page++;
                a.loadPage();
            }
        } else if (owner instanceof List_Activity_ZO) {
            List_Activity_ZO a = (List_Activity_ZO) owner;
            if (!a.isLoading && a.hasMorePages) {
                a.isLoading = true;
                a.startPage++;
                a.loadCategory();
            }
        } else if (owner instanceof SearchActivity_ZO) {
            SearchActivity_ZO a = (SearchActivity_ZO) owner;
            if (!a.isLoading && a.hasMorePages) {
                a.isLoading = true;
                a.pageNumber++;
                SearchActivity_ZO.fetchResults(a);
            }
        } else if (owner instanceof List_Activity_FH) {
            List_Activity_FH a = (List_Activity_FH) owner;
            if (!a.loadingMore && a.hasMore) {
                a.loadingMore = true;
                a.pageNumber++;
                // The list loads from the first server when serverCheck contains "1", for example
                // "1" or "server1", and from the second server otherwise, using the same
                // pageNumber either way.
                if (a.serverCheck.contains("1")) {
                    a.loadFirstServer();
                } else {
                    a.loadSecondServer();
                }
            }
        } else if (owner instanceof com.garvenix.orgss.Server_FS.Activity.List_Activity_FS) {
            com.garvenix.orgss.Server_FS.Activity.List_Activity_FS a = (com.garvenix.orgss.Server_FS.Activity.List_Activity_FS) owner;
            if (!a.isLoading && a.hasMore) {
                a.isLoading = true;
                a.pageNumber++;
                a.fetchMovies();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) {
            com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS a = (com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS) owner;
            if (!a.isLoading && a.hasMore) {
                a.isLoading = true;
                a.pageNumber++;
                com.garvenix.orgss.Server_FS.Activity.SearchActivity_FS.fetchSearchResults(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.List_Activity_SV) {
            com.garvenix.orgss.Server_SV.Activity.List_Activity_SV a = (com.garvenix.orgss.Server_SV.Activity.List_Activity_SV) owner;
            if (!a.isLoading && !a.isLastPage) {
                a.isLoading = true;
                a.pageNumber++;
                a.loadItems();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) {
            com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV a = (com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV) owner;
            // Paging of this search screen stops only while isSearching is set; no end of results
            // is checked here.
            if (!a.isLoading && !a.isSearching) {
                a.isLoading = true;
                a.pageIndex++;
                com.garvenix.orgss.Server_SV.Activity.SearchActivity_SV.fetchResults(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_MO.Activity.List_Activity_MO) {
            com.garvenix.orgss.Server_MO.Activity.List_Activity_MO a = (com.garvenix.orgss.Server_MO.Activity.List_Activity_MO) owner;
            if (!a.loading && !a.endReached) {
                a.loading = true;
                // This list's page counter is detailPage.
                a.detailPage++;
                a.loadList();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo) {
            com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo a = (com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo) owner;
            if (!a.loading && !a.endReached) {
                a.loading = true;
                a.currentPage++;
                com.garvenix.orgss.Server_MO.Activity.SearchActivity_Mo.loadSearchResults(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.List_Activity_RO) {
            // The next page starts after the titles already listed.
            com.garvenix.orgss.Server_RO.Activity.List_Activity_RO a = (com.garvenix.orgss.Server_RO.Activity.List_Activity_RO) owner;
            if (!a.loading && a.hasMore) {
                a.loading = true;
                // This list pages by offset rather than by page number. With 40 titles listed, the
                // next request starts at 40, so the offset always follows what is already shown.
                a.offset = a.items.size();
                a.loadPage();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO) {
            com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO a = (com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO) owner;
            if (!a.loading && a.hasMore) {
                a.loading = true;
                a.pageIndex++;
                com.garvenix.orgss.Server_RO.Activity.SearchActivity_RO.fetchResults(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.List_Activity_SA) {
            com.garvenix.orgss.Server_SA.Activity.List_Activity_SA a = (com.garvenix.orgss.Server_SA.Activity.List_Activity_SA) owner;
            if (!a.isLoading && a.hasMore) {
                a.isLoading = true;
                a.page++;
                a.loadPage();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA) {
            com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA a = (com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA) owner;
            if (!a.isLoading && a.hasMorePages) {
                a.isLoading = true;
                a.currentPage++;
                com.garvenix.orgss.Server_SA.Activity.SearchActivity_SA.loadSearchPage(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_PO.Activity.List_Activity_PO) {
            com.garvenix.orgss.Server_PO.Activity.List_Activity_PO a = (com.garvenix.orgss.Server_PO.Activity.List_Activity_PO) owner;
            if (!a.loading && !a.reachedEnd) {
                a.loading = true;
                a.pageNumber++;
                a.loadPage();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO) {
            com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO a = (com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO) owner;
            if (!a.loading && !a.reachedEnd) {
                a.loading = true;
                a.pageNumber++;
                com.garvenix.orgss.Server_PO.Activity.SearchActivity_PO.search(a);
            }
        } else if (owner instanceof SearchActivity_FH) {
            SearchActivity_FH a = (SearchActivity_FH) owner;
            if (!a.loading && a.hasMore) {
                a.loading = true;
                a.pageNumber++;
                // The search screen's own fields do not say which server it is on, so the choice
                // comes from the type this listener was built with.
                if (type == 0) {
                    SearchActivity_FH.loadSearchFirstServer(a);
                } else {
                    SearchActivity_FH.loadSearchSecondServer(a);
                }
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SO.Activity.List_Activity_SO) {
            // The next page starts after the titles already listed.
            com.garvenix.orgss.Server_SO.Activity.List_Activity_SO a = (com.garvenix.orgss.Server_SO.Activity.List_Activity_SO) owner;
            if (!a.loading && a.hasMore) {
                a.loading = true;
                // As with Site RO's list, the offset is taken from the titles already held.
                a.offset = a.items.size();
                a.loadList();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_DS.Activity.List_Activity_DS) {
            com.garvenix.orgss.Server_DS.Activity.List_Activity_DS a = (com.garvenix.orgss.Server_DS.Activity.List_Activity_DS) owner;
            // Here retryButton is checked and set the way the other branches use their loading
            // flag, checkLayout stops paging when true, and dnsLayout is the counter advanced
            // before loadPage.
            if (!a.retryButton && !a.checkLayout) {
                a.retryButton = true;
                a.dnsLayout++;
                a.loadPage();
            }
        } else if (owner instanceof com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS) {
            com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS a = (com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS) owner;
            // This search screen pages only while searchPending is true, the reverse of the end
            // markers checked above.
            if (!a.loading && a.searchPending) {
                a.loading = true;
                a.page++;
                com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS.loadPage(a);
            }
        } else if (owner instanceof com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) {
            com.garvenix.orgss.Server_SM.Activity.List_Activity_SM a = (com.garvenix.orgss.Server_SM.Activity.List_Activity_SM) owner;
            if (!a.loading && !a.isLastPage) {
                a.loading = true;
                a.currentPage++;
                // A screen whose class matches none of the branches gets no paging, even when its
                // last card is on screen.
                a.loadListPage();
            }
        }
    }
}
