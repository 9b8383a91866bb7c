package rd;

/** A page of Tab_Layout's watch lists: the titles of list 3. */
public class WantToWatchFragment extends WatchListFragment {
    public WantToWatchFragment() {
        super(3);
    }
}
