package lists;

import android.app.Activity;

import adapters.GridSpanHandler;

import java.util.List;

import storage.StoreHelper;

/** Grid of the older app's watch history: as the favorites' grid, on the history store. */
public class HistoryAdapter extends GridSpanHandler {
    public HistoryAdapter(Activity activity, List items) {
        super(20, activity, items);
    }

    @Override
    public StoreHelper store() {
        return new StoreHelper(activity, StoreHelper.HISTORY);
    }
}
