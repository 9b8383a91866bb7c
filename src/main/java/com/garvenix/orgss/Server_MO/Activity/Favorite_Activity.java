/*
 * Shows stored favorites in a grid. onCreate reads every entry from a StoreHelper and turns each
 * map into a FavoriteItem. It attaches a GridSpanHandler only when at least one item exists and
 * shows the empty layout otherwise. recyclerView and progressBar are inherited from BaseActivity,
 * and showNoInternet reuses the same empty layout.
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

import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.R;

import adapters.GridSpanHandler;

import j1.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import androidx.core.view.WindowCompat;

import storage.StoreHelper;

import models.FavoriteItem;

import core.BaseActivity;

public class Favorite_Activity extends BaseActivity {
    public StoreHelper favoriteStore;
    public LinearLayout emptyLayout;
    public GridSpanHandler adapter;
    public GridLayoutManager gridLayoutManager;
    public ArrayList favorites;
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final int getLayoutResId() {
        // Layout resource this class reports to BaseActivity; onCreate looks up its views by id
        // without setting a content view itself.
        return R.layout.activity_favorite;
    }

    @Override
    public final void showNoInternet() {
        emptyLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewUtils.applyInsets(27, findViewById(android.R.id.content));
        }
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView_favorite);
        favorites = new ArrayList();
        emptyLayout = findViewById(R.id.text_oprea);
        progressBar = findViewById(R.id.progressBar_favorite);

        favoriteStore = new StoreHelper(this, 5);

        // one column per 110dp of screen width
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        // Example: a 1080 px wide screen at density 2.625 turns 110dp into 288 px after
        // truncation, and 1080 / 288 gives 3 columns by integer division. GridLayoutManager needs
        // at least one column, so the screen must be at least 110dp wide.
        int desiredSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        int spanCount = width / desiredSize;
        gridLayoutManager = new GridLayoutManager(this, spanCount);
        try {
            favorites.clear();
            recyclerView.setAdapter(adapter);
            ArrayList favoriteList = favoriteStore.getEntries();
            for (int i = 0; i < favoriteList.size(); i++) {
                // Each stored entry is a HashMap keyed name2, location2, designation2 and zid2.
                // The values go to FavoriteItem in that order, and a missing key gives null.
                String location = (String) ((HashMap) favoriteList.get(i)).get("location2");
                favorites.add(new FavoriteItem(
                        (String) ((HashMap) favoriteList.get(i)).get("name2"),
                        (String) ((HashMap) favoriteList.get(i)).get("location2"),
                        (String) ((HashMap) favoriteList.get(i)).get("designation2"),
                        (String) ((HashMap) favoriteList.get(i)).get("zid2")));
            }
            // Hidden once the stored entries have been read, whether or not any exist.
            progressBar.setVisibility(View.GONE);
            if (favorites.size() != 0) {
                adapter = new GridSpanHandler(
                        19,
                        this,
                        favorites);

                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter);
                // The list is reversed in place after the adapter is attached, so the last stored
                // entry shows first.
                Collections.reverse(favorites);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void back_cat(View v) {
        finish();
    }
    @Override
    public final void onResume() {
        super.onResume();
    }

}
