package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_MO.Activity.Favorite_Activity;
import com.garvenix.orgss.Server_MO.Activity.History_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import storage.StoreHelper;

/** A title added from a site's list menu shows in the favorites; a long press takes it off. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FavoritesTest {

    @Test
    public void addListOpenAndRemoveAFavorite() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Info_Activity_BN.class)
                .putExtra("title", "Up").putExtra("image", "http://127.0.0.1:9/i.jpg")
                .putExtra("detailUrl", "http://127.0.0.1:9/title/2").putExtra("type", "2");
        Info_Activity_BN info = Robolectric.buildActivity(Info_Activity_BN.class, intent).setup().get();
        info.onMenuItemClick(new RoboMenuItem(R.id.menu_list));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment menu = (DialogFragment) info.getSupportFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) menu.getDialog();
        dialog.getListView().performItemClick(null, 0, 0);

        Favorite_Activity favorites = Robolectric.buildActivity(Favorite_Activity.class).setup().get();
        assertEquals(1, favorites.recyclerView.getAdapter().getItemCount());
        favorites.recyclerView.measure(0, 0);
        favorites.recyclerView.layout(0, 0, 1000, 1000);
        View card = favorites.recyclerView.getChildAt(0);
        card.performClick();
        Intent open = shadowOf(favorites).getNextStartedActivity();
        assertEquals(Info_Activity_BN.class.getName(), open.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/title/2", open.getStringExtra("detailUrl"));
        assertEquals("2", open.getStringExtra("type"));

        card.performLongClick();
        assertEquals(0, favorites.recyclerView.getAdapter().getItemCount());
        assertEquals(0, new StoreHelper(favorites, StoreHelper.FAVORITES).getEntries().size());
    }

    @Test
    public void historyListsTheStoredTitlesLastFirst() {
        StoreHelper history = new StoreHelper(RuntimeEnvironment.getApplication(), StoreHelper.HISTORY);
        history.add("A", null, "http://127.0.0.1:9/a", "1|weyak");
        history.add("B", null, "http://127.0.0.1:9/b", "1|weyak");
        history.add("A", null, "http://127.0.0.1:9/a", "1|weyak");
        History_Activity screen = Robolectric.buildActivity(History_Activity.class).setup().get();
        assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("A", ((models.HistoryItem) screen.histories.get(0)).name);
    }
}
