package com.garvenix.orgs.ui.downloads;

import android.os.Bundle;

import app.jobs.BaseActivity;

public final class DownloadsActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is the downloads list; a recreated activity keeps the fragment it restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new app.download2.DownloadsFragment()).commit();
        }
    }
}
