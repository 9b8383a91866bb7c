/*
 * Shows the season list for one series from a cached HTML page, not from the network. onCreate
 * reads the connection extras and detailUrl from the intent, wires the toolbar and the season
 * spinner, then calls loadSeasons. loadSeasons parses the page stored in the private file
 * cached_response_pm.txt with Jsoup. It hands the season labels, their links and the preselected
 * index to SeasonListTask, and the season count to ValueTask. The season picked before is looked
 * up in the SpinnerPrefs preferences under detailUrl, and the sort menu item reverses episodeList
 * in place and redraws episodeAdapter.
 */
package com.garvenix.orgss.Server_PM.Activity;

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

import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import core.SpinnerEventsListener;

import fc.EpisodeAdapter;

import helpers.SeasonListTask;

import org.jsoup.select.Elements;

import com.bumptech.glide.request.RequestOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import hc.SeasonItem;

import org.jsoup.Jsoup;

import tasks.ValueTask;

import j1.ViewUtils;

import o7.WindowUtils;

public class Episeod_Activity_PM extends AppCompatActivity implements SpinnerEventsListener {

    /**
     * The sort action reverses this list in place and then only notifies episodeAdapter, so rows
     * change order only where the adapter draws from this same list.
     */
    public final ArrayList episodeList = new ArrayList<>();
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(null, 1, false);
    public EpisodeAdapter episodeAdapter;
    public CustomSpinner seasonSpinner;
    public TextView seasonCountText;
    public ImageView backButton, retryImage;
    public LottieAnimationView loadingAnimation;
    public RecyclerView recyclerView;
    /**
     * detailUrl and pageUrl both come from the detailUrl extra; detailUrl is also the key under
     * which the picked season is stored in SpinnerPrefs.
     */
    public String detailUrl, title, port, ip, pageUrl, image, password, username;
    public LinearLayout retryLayout;
    public Button retryButton;
    public TextView retryText;

    @Override
    public final void onSpinnerOpened() {
        // Swaps in the open-state background while the dropdown is showing; onSpinnerClosed puts
        // the normal one back.
        seasonSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));
    }


    @Override
    public final void onSpinnerClosed() {
        seasonSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_episeod);

        // Edge-to-edge drawing and inset padding are applied only on API 35 and above; older
        // versions keep the default window layout.
        if (android.os.Build.VERSION.SDK_INT >= 35) {

            WindowUtils.enableEdgeToEdge(getWindow());
            ViewUtils.applyInsets(1, findViewById(android.R.id.content));
        }

        title = getIntent().getStringExtra("title");

        RequestOptions options = w_2.g().placeholder(R.drawable.loading_shape).centerCrop();

        seasonCountText = findViewById(R.id.text_not_eps);

        seasonSpinner = findViewById(R.id.spinner_eps);
        // Registering this activity makes the spinner call onSpinnerOpened and onSpinnerClosed, so
        // its background follows the dropdown state.
        seasonSpinner.setSpinnerEventsListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar_eps);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setTitle("");

        backButton = findViewById(R.id.back_eps);

        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);
        retryLayout = findViewById(R.id.textView_home_eps);

        retryLayout.setVisibility(View.GONE);

        backButton.setOnClickListener(v -> {

            finish();
        });

        detailUrl = getIntent().getStringExtra("detailUrl");
        getIntent().getStringExtra("mainUrl");
        image = getIntent().getStringExtra("image");

        pageUrl = getIntent().getStringExtra("detailUrl");

        ip = getIntent().getStringExtra("ip");

        port = getIntent().getStringExtra("port");

        username = getIntent().getStringExtra("username");

        password = getIntent().getStringExtra("password");

        loadingAnimation = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);
        // loadSeasons runs here on the main thread, so the runOnUiThread calls inside it run at
        // once rather than being queued.
        loadSeasons();

        // With no active network the whole content view is swapped for the no_internet layout
        // after loading has already run, so the views found above leave the screen. Any exception
        // from the lookup is only printed.
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = networkInfo != null && networkInfo.isConnected();

            if (!isConnected) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public final void loadSeasons() {
        // 1. قراءة الاستجابة المخزنة مؤقتًا من الملف
        String cachedResponse = "";
        // readLine drops line endings, so the cached lines are joined with nothing between them
        // before parsing.
        StringBuilder builder = new StringBuilder();
        FileInputStream fis = null;
        try {
            fis = openFileInput("cached_response_pm.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        cachedResponse = builder.toString();
        System.out.println("html : " + cachedResponse);

        // 2. تحليل HTML وجلب البيانات
        Elements seasons = Jsoup.parse(cachedResponse).select("section.tabContents section.allseasonss ul[class=Blocks--List Centered PreWidth] div[class=Small--Box Season] a");

        ArrayList<SeasonItem> txtSeason = new ArrayList<>();
        ArrayList<String> hrefList = new ArrayList<>();

        SharedPreferences preferences = getSharedPreferences("SpinnerPrefs", MODE_PRIVATE);
        // Holds the href of the season picked last time for this series, or null when none was
        // saved.
        String savedUrl = preferences.getString(detailUrl, null);
        int selectedPosition = 0;

        // The count is passed on as text, so three matched anchors become "3".
        int seasonCount = seasons.size();
        String numberAllSeasons = String.valueOf(seasonCount);

        for (int j = 0; j < seasonCount; j++) {
            String hrefSeason = seasons.get(j).attr("href");
            // The label comes from the j-th div.epnum among all matched anchors. The regex adds a
            // space after الموسم when none follows, so الموسم2 becomes الموسم 2, while الموسم 2 is
            // left unchanged.
            String numberSeasonss = seasons.select("div.epnum").get(j).text().replaceAll("الموسم(?!\\s)", "الموسم ");

            txtSeason.add(new SeasonItem(numberSeasonss));
            hrefList.add(hrefSeason);

            // A matching saved href preselects that index. With duplicate hrefs the last match
            // wins, and with no match the first season (0) stays selected.
            if (savedUrl != null && savedUrl.equals(hrefSeason)) {
                selectedPosition = j;
            }
        }

        // 3. تحديث واجهة المستخدم (Spinner وعدد الحلقات)
        runOnUiThread(new SeasonListTask(this, txtSeason, selectedPosition, hrefList, preferences, 1));
        runOnUiThread(new ValueTask(this, 22, numberAllSeasons));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.eps_menu, menu);
        return true;
    }

    public boolean reversed = false;
    public static final int SORT_NONE = 0;

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_Sort) {
            // reversed tracks whether the list now runs opposite to its filled order. Each tap
            // reverses again, so two taps restore the original order.
            boolean wasReversed = reversed;
            Collections.reverse(episodeList);
            reversed = !wasReversed;
            // redraw the list in its new order
            if (episodeAdapter != null) {
                // This is skipped while no adapter exists, but the list is still reversed and the
                // flag still toggles.
                episodeAdapter.notifyDataSetChanged();
            }
        }
        // The item is not consumed here; the call always returns the superclass result.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Ends the activity, the same as the back button listener set in onCreate.
     */
    public void back_info(View view) {
        finish();
    }

}
