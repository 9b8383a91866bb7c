package rd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.R;

import adapters.GridSpanHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import models.FavoriteItem;

import storage.StoreHelper;

/**
 * A page of Tab_Layout's watch lists: the titles the info screens' list menu put in its list
 * (StoreHelper kind, the tab's place), last stored first, in the favorites' grid. A tap opens the
 * title's info screen as the favorites do; a long press takes it off the list.
 */
public class WatchListFragment extends Fragment {
    public final int list;
    public RecyclerView recyclerView;

    public WatchListFragment(int list) {
        this.list = list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_watch_list, container, false);
        ArrayList<FavoriteItem> items = new ArrayList<>();
        for (HashMap<String, String> entry : new StoreHelper(requireContext(), list).getEntries()) {
            items.add(new FavoriteItem(entry.get("name2"), entry.get("location2"), entry.get("designation2"), entry.get("zid2")));
        }
        Collections.reverse(items);
        view.findViewById(R.id.empty_list).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // one column per 110dp of screen width, as in the favorites
        int columns = getResources().getDisplayMetrics().widthPixels / (int) (110 * getResources().getDisplayMetrics().density);
        recyclerView = view.findViewById(R.id.recyclerView_list);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), Math.max(1, columns)));
        recyclerView.setAdapter(new GridSpanHandler(19, requireActivity(), items) {
            @Override
            public StoreHelper store() {
                return new StoreHelper(activity, list);
            }
        });
        return view;
    }
}
