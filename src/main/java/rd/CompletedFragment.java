package rd;

/** A page of Tab_Layout's watch lists: the titles of list 4. */
public class CompletedFragment extends WatchListFragment {
    public CompletedFragment() {
        super(4);
    }
}
