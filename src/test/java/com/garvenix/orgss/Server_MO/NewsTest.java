/*
 * Opens News_Activity from an Intent whose extras carry the item's texts and checks what the
 * screen shows. Each call to open builds and sets up a fresh activity, so each trailer value is
 * checked on its own screen.
 */
package com.garvenix.orgss.Server_MO;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.garvenix.orgss.Server_MO.Activity.News_Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/** A news item shows its texts; the trailer card only when the item has a trailer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NewsTest {
    private static News_Activity open(String trailer) {
        // The trailer goes under the key "trailler", spelled exactly as here. A different key
        // would leave the card's visibility to whatever the screen does with no trailer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), News_Activity.class)
                .putExtra("title", "New season").putExtra("date", "2026-12-01").putExtra("story", "It is back.")
                .putExtra("image", "http://127.0.0.1:9/n.jpg").putExtra("trailler", trailer);
        return Robolectric.buildActivity(News_Activity.class, intent).setup().get();
    }

    @Test
    public void showsTheItemAndItsTrailerCardOnlyWithATrailer() {
        News_Activity news = open("abc123");
        assertEquals("New season", news.titleView.getText().toString());
        assertEquals("It is back.", news.storyView.getText().toString());
        assertEquals(View.VISIBLE, news.trailerCard.getVisibility());
        // An empty trailer string counts as no trailer. The card is then GONE, taking no room,
        // rather than just invisible.
        assertEquals(View.GONE, open("").trailerCard.getVisibility());
    }
}
