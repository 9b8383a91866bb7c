package rd;

/** A page of Tab_Layout's watch lists: the titles of list 2. */
public class WatchingFragment extends WatchListFragment {
    public WatchingFragment() {
        super(2);
    }
}
