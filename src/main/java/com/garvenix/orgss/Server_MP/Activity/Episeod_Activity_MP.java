/*
 * Screen that lists a show's episodes. onCreate reads the title, image, detail URL and two
 * show-episode values from the launching Intent and binds the views. It hides the spinner and
 * retry panel, then starts BackgroundTask on a one-thread executor with a main-looper Handler for
 * posting results. The Sort menu item flips the order of the shared episodes list in place and
 * refreshes the adapter when one is set.
 */
package com.garvenix.orgss.Server_MP.Activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fc.EpisodeAdapter;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vb.BackgroundTask;

public class Episeod_Activity_MP extends AppCompatActivity {

    public static final int defaultValue = 0;
    /**
     * Built with a null context, orientation 1 (vertical) and no reverse layout.
     */
    public final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(null, 1, false);
    /**
     * Shared list behind the adapter. Sorting reverses this same list, so the adapter must keep
     * using this instance.
     */
    public final ArrayList episodes = new ArrayList<>();
    public EpisodeAdapter episodeAdapter;
    public RecyclerView recyclerView;
    /**
     * Records whether episodes is currently in reversed order. It starts false and is toggled on
     * each Sort.
     */
    public boolean reversed = false;
    public ImageView backEpis;
    public LottieAnimationView progressBar2;
    public String image;
    public String title;
    public String detailUrl;
    public TextView not_story;
    public String shosep1;
    public String shosep2;

    @Override
    public final void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);
        Intent myIntent = getIntent();
        title = myIntent.getStringExtra("title");
        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        not_story = this.findViewById(R.id.text_not_eps);
        CustomSpinner spinner = this.findViewById(R.id.spinner_eps);
        spinner.setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        backEpis = this.findViewById(R.id.back_eps);
        ImageView retryImage = (ImageView) findViewById(R.id.retry_image_eps);
        Button retryButton = findViewById(R.id.retry_button_eps);
        TextView txtError = findViewById(R.id.retry_text_eps);
        final LinearLayout homeLayout = this.findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);
        backEpis.setOnClickListener(view -> onBackPressed());
        Intent s_id = getIntent();
        detailUrl = s_id.getStringExtra("detailUrl");
        String epurl = getIntent().getStringExtra("mainUrl");
        image = getIntent().getStringExtra("image");
        // Reads the same extra again as the one stored in detailUrl above, so the value does not
        // change.
        detailUrl = getIntent().getStringExtra("detailUrl");
        shosep1 = getIntent().getStringExtra("data_showeps1_mp");
        shosep2 = getIntent().getStringExtra("data_showeps2_mp");
        progressBar2 = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);


        // The task gets this activity, code 15 and a Handler on the main looper so its results can
        // reach the UI thread. shutdown() takes no new work but lets the task already sent run to
        // the end.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(new BackgroundTask(this, 15, handler));
        executor.shutdown();

        // The connectivity check runs after the background task has already started. When no
        // active connected network is found, the whole screen is replaced by the no_internet
        // layout, and any error in the check is only printed.
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);


            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (!isConnected)

                setContentView(R.layout.no_internet);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Takes a View so it fits the android:onClick method signature, and closes the activity.
     */
    public void back_info(View view) {
        finish();
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated eps_menu visible.
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }


    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Sort reverses the list in place and flips the flag: [1,2,3] becomes [3,2,1] and reversed
        // goes from false to true. A second tap brings back [1,2,3]. The adapter may still be null
        // before episodes load, so the refresh is skipped then.
        if (item.getItemId() == R.id.action_Sort) {
            final boolean zIsChecked = reversed;
            Collections.reverse(episodes);
            reversed = !zIsChecked;
            if (episodeAdapter != null) {
                episodeAdapter.notifyDataSetChanged();
            }
        }
        // Every item, Sort included, is also passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
