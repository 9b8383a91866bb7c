package rd;

/** A page of Tab_Layout's watch lists: the titles of list 1. */
public class WatchedFragment extends WatchListFragment {
    public WatchedFragment() {
        super(1);
    }
}
