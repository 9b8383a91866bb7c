/*
 * Shows stored history entries in a grid. It reads every entry from a StoreHelper, maps each to a
 * HistoryItem, and attaches a HistoryAdapter only when the list is non-empty. It also makes the
 * toolbar the action bar with an empty title and sends the back image's taps to
 * HistoryBackListener. recyclerView and progressBar are inherited from BaseActivity, and
 * showNoInternet reveals the same empty layout used when there is no history.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import handlers.HistoryBackListener;

import com.garvenix.orgss.R;

import j1.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import androidx.core.view.WindowCompat;

import lists.HistoryAdapter;

import storage.StoreHelper;

import models.HistoryItem;

import core.BaseActivity;

public class History_Activity extends BaseActivity {

    public HistoryAdapter adapter;
    public GridLayoutManager gridLayoutManager;
    public ArrayList histories;
    public StoreHelper historyStore;
    public LinearLayout emptyLayout;
    public static final int DEFAULT_VALUE = 0;
    @Override
    public final int getLayoutResId() {
        // Layout resource this class reports to BaseActivity; onCreate finds its views by id
        // without setting a content view itself.
        return R.layout.activity_history;
    }

    @Override
    public final void showNoInternet() {
        // Shows the empty-state layout and hides the progress bar, the same end state as an empty
        // history.
        emptyLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    public History_Activity() {
        new HashSet();
    }

    @Override
    public final void onCreate(final Bundle icicle) {
        super.onCreate(icicle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewUtils.applyInsets(28, findViewById(android.R.id.content));
        }
        ((ImageView) findViewById(R.id.back_history)).setOnClickListener(new HistoryBackListener(this, 12));
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_history));
        // The toolbar's title is cleared so only the layout's own views show in it.
        getSupportActionBar().setTitle("");
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_history);

        histories = new ArrayList();
        emptyLayout = findViewById(R.id.text_opre2);
        progressBar = findViewById(R.id.progressBar_history);

        historyStore = new StoreHelper(this, 6);

        // one column per 110dp of screen width
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Columns are the screen width divided by 110dp in pixels, truncated. Example: a 720 px
        // screen at density 2.0 gives 220 px per column, and 720 / 220 = 3. At least one column is
        // needed, so the screen must be at least 110dp wide.
        int desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int spanCount = width / desiredSize;
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        try {
            histories.clear();
            recyclerView.setAdapter(adapter);
            ArrayList historyList = historyStore.getEntries();
            for (int i = 0; i < historyList.size(); i++) {
                // Stored entries are maps keyed name2, location2, designation2 and zid2, passed to
                // HistoryItem in that order; a missing key yields null.
                String location = (String) ((HashMap) historyList.get(i)).get("location2");
                histories.add(new HistoryItem(
                        (String) ((HashMap) historyList.get(i)).get("name2"),
                        (String) ((HashMap) historyList.get(i)).get("location2"),
                        (String) ((HashMap) historyList.get(i)).get("designation2"),
                        (String) ((HashMap) historyList.get(i)).get("zid2")));
            }
            // Hidden once reading finishes, whether or not the list is empty.
            progressBar.setVisibility(View.GONE);
            if (histories.size() != 0) {
                adapter = new HistoryAdapter(
                        this,
                        histories);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter);
                // Reversing in place after the adapter is attached puts the last stored entry
                // first.
                Collections.reverse(histories);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

}
