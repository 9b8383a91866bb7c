/*
 * Shows a screen of four tappable views and sends every tap to AuthClickListener, which gets this
 * activity and a separate index from 0 to 3 for each view.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import window.WindowUtils;

import listeners.AuthClickListener;

public class Auth_Activity extends AppCompatActivity {
    public LinearLayout telegramLayout;
    public LinearLayout siteLayout;
    public ImageView backImage;
    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        // Edge-to-edge drawing and inset padding are applied only on API 35 and above; older
        // versions keep the default window fitting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowUtils.applyEdgeToEdge(getWindow());
            ViewUtils.applyInsets(26, findViewById(android.R.id.content));
        }
        // Three of the views are kept in fields, but the instgram layout is only a local, so only
        // the other three can be reached after onCreate.
        telegramLayout = findViewById(R.id.telegram);
        siteLayout = findViewById(R.id.site);
        backImage = findViewById(R.id.back_auth);
        LinearLayout instagramLayout = findViewById(R.id.instgram);
        instagramLayout.setOnClickListener(new AuthClickListener(this, 0));
        telegramLayout.setOnClickListener(new AuthClickListener(this, 1));
        siteLayout.setOnClickListener(new AuthClickListener(this, 2));
        backImage.setOnClickListener(new AuthClickListener(this, 3));
    }
}
