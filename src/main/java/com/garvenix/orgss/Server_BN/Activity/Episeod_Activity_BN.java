/*
 * Fills an episode list for one title, using the title, URLs, image and type taken from the
 * launching intent. When the type contains "2", one EpisodeItem with a fixed Arabic label is added
 * at once and h_2 with code 26 is posted to the UI thread. Otherwise a BackgroundTask with code 3
 * runs on a one-thread executor, given a main-looper Handler. The sort menu action reverses items
 * in place. The connectivity check runs after loading has already started, so going offline swaps
 * the layout but does not stop that work.
 */
package com.garvenix.orgss.Server_BN.Activity;

import android.content.Context;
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

import androidx.activity.h_2;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.bumptech.glide.request.RequestOptions;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import fc.EpisodeAdapter;

import g.b_2;
import androidx.appcompat.app.AppCompatActivity;

import hc.EpisodeItem;

import vb.BackgroundTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Episeod_Activity_BN extends AppCompatActivity {
    public ImageView back;
    public CustomSpinner spinner;
    public RecyclerView recyclerView;
    /**
     * Final, so the sort action reverses this same list object rather than replacing it, and an
     * adapter holding it sees the new order after notifyDataSetChanged.
     */
    public final ArrayList<EpisodeItem> items = new ArrayList<>();
    public TextView notfund;
    public EpisodeAdapter adapter;
    public String title, detailUrl, mainUrl, img, urlpost, type, data_1, dataTitle;
    /**
     * True while items is in reversed order; starts false and flips on every sort action.
     */
    public boolean invert = false;

    public LottieAnimationView progressAnimationView;
    /**
     * Built at field initialisation, before any Context exists, hence the null context; vertical
     * and not reversed.
     */
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, RecyclerView.VERTICAL, false);



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_episeod);

        title = getIntent().getStringExtra("title");

        RequestOptions options = new RequestOptions().placeholder(R.drawable.loading_shape).centerCrop();

        notfund = findViewById(R.id.text_not_eps);
        spinner = findViewById(R.id.spinner_eps);

        spinner.setVisibility(View.GONE);

        Toolbar tool = findViewById(R.id.toolbar_eps);
        setSupportActionBar(tool);
        getSupportActionBar().setTitle("");

        back = findViewById(R.id.back_eps);

        ImageView retryImage = findViewById(R.id.retry_image_eps);
        Button retryButton = findViewById(R.id.retry_button_eps);
        TextView retryText = findViewById(R.id.retry_text_eps);

        LinearLayout textHome = findViewById(R.id.textView_home_eps);
        textHome.setVisibility(View.GONE);

        back.setOnClickListener(new b_2(this, 6));

        detailUrl = getIntent().getStringExtra("detailUrl");

        mainUrl = getIntent().getStringExtra("mainUrl");

        img = getIntent().getStringExtra("image");
        // Reads the same "detailUrl" extra as detailUrl above, so urlpost and detailUrl always
        // hold equal values.
        urlpost = getIntent().getStringExtra("detailUrl");
        type = getIntent().getStringExtra("type");
        data_1 = getIntent().getStringExtra("data_1_bn");
        dataTitle = getIntent().getStringExtra("dataTitle_1_bn");

        progressAnimationView = findViewById(R.id.progressBar2);

        recyclerView = findViewById(R.id.recyclerView_eps);

        // A movie has a single entry; series episodes are loaded in the background
        if (type != null && type.contains("2")) {
            // Both URL slots get that same detailUrl value, and img fills both image slots.
            items.add(new EpisodeItem("الفيلم", urlpost, title, img, detailUrl, img, type));
            runOnUiThread(new h_2(this, 26));
        } else {
            // A new executor per launch; shutdown right after execute still lets the queued task
            // finish but accepts no more, so the thread can end afterwards.
            ExecutorService myExecutor = Executors.newSingleThreadExecutor();
            Handler myHandler = new Handler(Looper.getMainLooper());
            myExecutor.execute(new BackgroundTask(this, 3, myHandler));
            myExecutor.shutdown();
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            // Replacing the content view detaches every view found above; the load already started
            // is not cancelled and keeps writing to those fields.
            if (!isConnected){
                setContentView(R.layout.no_internet);

            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void back_info(View view) {
        finish();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_Sort) {
            // Copying then negating simply toggles invert; reversing twice restores the original
            // order.
            boolean change = invert;
            Collections.reverse(items);
            invert = !change;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The sort item also falls through to the superclass, so its result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }
}
