package com.garvenix.orgs.ui.downloads;

import android.os.Bundle;

import app.jobs.BaseActivity;

public final class DownloadsActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes right after creation, so this screen never stays open.
        finish();
    }
}
