/*
 * Checks under Robolectric that titles written to the history store show up on the history screen.
 * The test fills the store through StoreHelper first and only then builds History_Activity, so the
 * entries are already in place when the screen loads its list.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;

import com.garvenix.orgss.Server_MO.Activity.History_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import storage.StoreHelper;

/** The history lists its titles, the last watched first (the favorites: sites.WatchListsTest). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavoritesTest {

    @Test
    public void historyListsTheStoredTitlesLastFirst() {
        StoreHelper history = new StoreHelper(RuntimeEnvironment.getApplication(), StoreHelper.HISTORY);
        history.add("A", null, "http://127.0.0.1:9/a", "1|weyak");
        history.add("B", null, "http://127.0.0.1:9/b", "1|weyak");
        history.add("A", null, "http://127.0.0.1:9/a", "1|weyak");
        History_Activity screen = Robolectric.buildActivity(History_Activity.class).setup().get();
        // Three adds of two titles give two rows. Adding A again makes no second row, and because
        // it was added last it moves to index 0, ahead of B.
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("A", ((models.HistoryItem) screen.histories.get(0)).name);
    }
}
