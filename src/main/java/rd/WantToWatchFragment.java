package rd;

import androidx.fragment.app.Fragment;

/** A page of Tab_Layout's watch lists. No titles are kept under this list, so the page is empty. */
public class WantToWatchFragment extends Fragment {
}
