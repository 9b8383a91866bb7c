package rd;

import androidx.fragment.app.Fragment;

/** A page of Tab_Layout's watch lists. The first commit keeps no titles under these lists, so the page is empty. */
public class NotInterestedFragment extends Fragment {
}
