/*
 * Paging state: two flags, a page counter starting at 1, and a visited set.
 */
package app.home;

import java.util.HashSet;

public final class PagerState {
    public boolean loading;
    public boolean ready;
    public int page = 1;
    public final HashSet visited = new HashSet();
}
