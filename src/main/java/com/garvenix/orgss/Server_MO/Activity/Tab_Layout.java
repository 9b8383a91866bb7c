/*
 * Shows five list fragments as scrollable tabs. onCreate fills a TabPagerAdapter in a fixed order,
 * binds it to the ViewPager, links the TabLayout to that pager, and opens on the third tab.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import window.WindowUtils;

import pd.TabPagerAdapter;

import rd.CompletedFragment;
import rd.NotInterestedFragment;
import rd.WatchedFragment;
import rd.WantToWatchFragment;
import rd.WatchingFragment;

public class Tab_Layout extends AppCompatActivity {
    public static final int NONE_FLAG = 0;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TabPagerAdapter t;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_layout);
        // Window setup and insets run only on API 35 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.setupWindow(getWindow());
            View actionView = findViewById(android.R.id.content);
            ViewUtils.applyInsets(NONE_FLAG, actionView);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_list);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setTitle("");

        viewPager = (ViewPager) findViewById(R.id.view_pager_list);
        t = new TabPagerAdapter(getSupportFragmentManager());
        // The order of the add calls is the tab order, indexes 0 to 4.
        t.addFragment(new NotInterestedFragment(), "لا ارغب بمشاهدتها");
        t.addFragment(new WatchedFragment(), "تم مشاهدتها");
        t.addFragment(new WatchingFragment(), "اشاهدها حاليا");
        t.addFragment(new WantToWatchFragment(), "ارغب بمشاهدتها");
        t.addFragment(new CompletedFragment(), "اكملها لاحقا");

        viewPager.setAdapter(t);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout_list);
        // Must follow setAdapter so the tabs take their titles from the adapter.
        tabLayout.setupWithViewPager(viewPager);
        // Index 2 is the third fragment added, WatchingFragment; getTabAt returns null if fewer
        // than three were added.
        TabLayout.Tab tab = tabLayout.getTabAt(2);
        tab.select();
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }



    /**
     * The View parameter gives this the signature an android:onClick handler needs.
     */
    public void back_list(View view) {
        finish();

    }

}
