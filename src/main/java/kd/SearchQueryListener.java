package kd;

import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.garvenix.orgss.Server_SM.Activity.SearchActivity_SM;

/**
 * Kind 23: a search sent on SearchActivity_SM asks the site's search path (mainUrl, then the
 * pathsearchseries_sm extra, then the query); earlier results are dropped first.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final SearchActivity_SM activity;
    public final int type;

    public SearchQueryListener(SearchActivity_SM activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchActivity_SM a = activity;
        a.pendingQuery = query;
        a.searchResults.clear();
        a.recyclerView.setAdapter(null);
        a.progressBar.setVisibility(View.VISIBLE);
        a.loadSearchResults(a.mainUrl + a.pathSearchSeries + Uri.encode(query));
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
