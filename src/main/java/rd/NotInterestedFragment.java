package rd;

/** A page of Tab_Layout's watch lists: the titles of list 0. */
public class NotInterestedFragment extends WatchListFragment {
    public NotInterestedFragment() {
        super(0);
    }
}
