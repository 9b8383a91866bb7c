/*
 * Shows the episode or season list for one title. A detail URL containing "movie" becomes a single
 * item in loadedItems. One containing "serie" makes loadSeasons parse cached HTML into parallel
 * lists of season names, URLs and images, with the current title as season 1, and pass them with
 * the remembered selection to EpsUiTask on the UI thread. The spinner's open and close events swap
 * its background, and the sort menu item reverses loadedItems in place.
 */
package com.garvenix.orgss.Server_HB.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import handlers.EpsUiTask;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import com.bumptech.glide.request.RequestOptions;

import fc.EpisodeAdapter;

import androidx.appcompat.app.AppCompatActivity;

import g.b_2;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.select.Elements;

import hc.EpisodeItem;

import hc.SeasonItem;

import core.SpinnerEventsListener;

import androidx.activity.h_2;

import org.jsoup.Jsoup;

public class Episeod_Activity_HB extends AppCompatActivity implements SpinnerEventsListener {

    public String firstImage;
    public String detailUrlExtra;
    public String showTitle;

    /**
     * May still be null when the sort item is chosen; onOptionsItemSelected checks it before
     * notifying.
     */
    public EpisodeAdapter adapter;

    public CustomSpinner episodeSpinner;
    public String imageUrl;
    public String detailUrl;
    public LinearLayout homeLayout;
    public TextView retryText;
    public RecyclerView videoList;
    public LottieAnimationView progressView;

    public final ArrayList loadedItems = new ArrayList();
    /**
     * Vertical (1), not reversed, built without a context.
     */
    public final LinearLayoutManager layoutManager =
            new LinearLayoutManager(null, 1, false);
    /**
     * Whether loadedItems is currently reversed; flipped on every sort.
     */
    public boolean sortReversed = false;
    public ImageView retryImage;
    public Button retryButton;
    public TextView emptyText;

    public static final int DEFAULT_INDEX = 0;

    public ImageView backButton;

    /**
     * Reads HTML stored earlier in the app-private file cached_response.txt, so no network call is
     * made. From onCreate this file read happens on the main thread. A missing or unreadable file
     * is only logged, which leaves the buffer empty or partial and the result just season 1.
     */
    public final void loadSeasons() {
        StringBuilder html = new StringBuilder();
        try {
            FileInputStream fis = openFileInput("cached_response.txt");
            BufferedReader br =
                    new BufferedReader(
                            new InputStreamReader(
                                    fis, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks and the lines are joined with nothing between them,
                // so "foo" and "bar" on two lines become "foobar".
                html.append(line);
            }
            br.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String html2 = html.toString();
        System.out.println("html : " + html2);
        // Each anchor inside div.serie-related-container is one candidate season.
        Elements elements = Jsoup.parse(html2).select("div.serie-related-container a");
        ArrayList episodeItems = new ArrayList();
        ArrayList episodeUrls = new ArrayList();
        ArrayList list = new ArrayList();
        // The remembered season URL is stored under the show's detail URL in SpinnerPrefs, and is
        // null when nothing has been saved.
        SharedPreferences prefs = this.getSharedPreferences("SpinnerPrefs", 0);
        String lastSelectedFav = prefs.getString(detailUrlExtra, null);
        // Index 0 of all three lists is the current title, labelled as season 1 and using
        // detailUrl and firstImage from the intent, so the lists are never empty.
        episodeItems.add(new SeasonItem("الموسم 1"));
        episodeUrls.add(detailUrl);
        list.add(firstImage);
        detailUrl.equals(lastSelectedFav);
        int selectedPosition = 0;

        for (int i = 0; i < elements.size(); i++) {
            Element element = elements.get(i);
            String url = element.attr("href");
            Node imgElement = element.selectFirst("img");
            Element titleElement = element.selectFirst("h1");
            // Anchors lacking an img or an h1 are skipped entirely, which keeps the three lists
            // the same length and index-aligned.
            if (imgElement != null && titleElement != null) {
                String imgUrl = imgElement.attr("src");
                String title = titleElement.text();
                episodeItems.add(new SeasonItem(title));
                episodeUrls.add(url);
                list.add(imgUrl);
                // A null saved URL never matches. When several links match, the last wins; with
                // two valid links where the second matches, the lists hold three entries and the
                // position is 2.
                if (url.equals(lastSelectedFav)) {
                    selectedPosition = episodeItems.size() - 1;
                }
            }
        }
        // runOnUiThread runs EpsUiTask immediately when already on the UI thread, as it is when
        // called from onCreate.
        runOnUiThread(new EpsUiTask(this, episodeItems, selectedPosition, prefs, episodeUrls, list));
    }

    @Override
    public final void onSpinnerOpened() {
        // Uses the up-facing background while the spinner is open; onSpinnerClosed restores the
        // normal one.
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }

    @Override
    public final void onSpinnerClosed() {
        episodeSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_episeod);

        showTitle = getIntent().getStringExtra("title");
        RequestOptions asGif = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();
        emptyText = findViewById(R.id.text_not_eps);
        episodeSpinner = findViewById(R.id.spinner_eps);
        episodeSpinner.setSpinnerEventsListener(this);

        Toolbar toolbar_not = findViewById(R.id.toolbar_eps);
        setSupportActionBar(toolbar_not);
        getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.back_eps);
        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(new b_2(this, 0));

        detailUrlExtra = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainUrl");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        firstImage = getIntent().getStringExtra("firstImage");
        progressView = findViewById(R.id.progressBar2);
        videoList = findViewById(R.id.recyclerView_eps);
        // Any URL containing "movie" takes this branch even if it also contains "serie". A null
        // URL, or one matching neither word, leaves the list empty and starts no load.
        if (detailUrl != null && (detailUrl.contains("movies") || detailUrl.contains("movie"))) {
            // A movie becomes one item, labelled with the Arabic word for "the film", that reuses
            // the detail URL and image for its fields.
            loadedItems.add(new EpisodeItem("الفيلم", detailUrl, showTitle, imageUrl, detailUrl, detailUrlExtra, imageUrl, ""));
            runOnUiThread(new h_2(this, 26));
        } else if (detailUrl != null && detailUrl.contains("serie")) {
            loadSeasons();
        }

        try {
            // The offline check runs after the list setup, and a null NetworkInfo replaces the
            // whole layout with no_internet.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            boolean z = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!z) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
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
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Reverses the list in place and flips sortReversed, so [e1, e2, e3] becomes [e3, e2, e1].
        // The method still returns super's result, even for the sort item.
        if (menuItem.getItemId() == R.id.action_Sort) {
            boolean descending = sortReversed;
            Collections.reverse(loadedItems);
            sortReversed = !descending;
            EpisodeAdapter recyclerView = adapter;
            if (recyclerView != null) {
                recyclerView.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(menuItem);
    }
}
