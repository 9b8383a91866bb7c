package callbacks;

import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.garvenix.orgss.Server_DS.Activity.SearchActivity_DS;

/**
 * Site DS's search box (kind 22): a submitted query becomes the middle of the search address and
 * the results are read again from the first page.
 */
public final class QueryTextListener implements SearchView.OnQueryTextListener {
    public final SearchActivity_DS activity;
    public final int kind;

    public QueryTextListener(SearchActivity_DS activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchActivity_DS a = activity;
        a.pathMiddle = Uri.encode(query);
        a.page = 1;
        a.results.clear();
        a.recyclerView.setAdapter(null);
        a.progressBar.setVisibility(View.VISIBLE);
        a.loading = true;
        SearchActivity_DS.loadPage(a);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
