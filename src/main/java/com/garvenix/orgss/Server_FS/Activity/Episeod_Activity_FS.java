/*
 * Lists the episodes of one title and lets the user pick a season or reverse the order. onCreate
 * reads the URLs and metadata from the intent, then chooses a path from detailUrlAlt's text: a
 * single fixed item for movie URLs, loadSeasons for season URLs, loadEpisodes otherwise. Both
 * loaders read HTML from the private file cached_response_fs.txt, parse it with Jsoup, fill the
 * lists and post UI tasks through runOnUiThread. The season spinner reports opening and closing
 * through SpinnerEventsListener to swap its background, and the sort menu item reverses episodes
 * in place and refreshes the adapter.
 */
package com.garvenix.orgss.Server_FS.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ec.ClickAction;
import cd.EpsUiTask;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.Utils.CustomSpinner;

import fc.EpisodeAdapter;

import com.bumptech.glide.request.RequestOptions;

import hc.EpisodeItem;

import androidx.appcompat.app.AppCompatActivity;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

import j1.ViewUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.select.Elements;

import o7.WindowUtils;

import hc.SeasonItem;

import core.SpinnerEventsListener;

import tasks.ShowListTask;

import org.jsoup.Jsoup;

public class Episeod_Activity_FS extends AppCompatActivity   implements SpinnerEventsListener {



    /**
     * Filled by whichever loader onCreate picks, and reversed in place by the sort menu item.
     */
    public final ArrayList<EpisodeItem> episodes = new ArrayList<>();
    /**
     * season is the text placed between mainUrl and each season number when season links are
     * built.
     */
    public String detailUrl,detailUrlAlt,mainUrl, ip ,port,username,password,proxyCheck,season;

    public CustomSpinner seasonSpinner;

    public RecyclerView recyclerView;
    public EpisodeAdapter episodeAdapter;
    public final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    /**
     * Flips on every sort tap, so it is true whenever episodes is in the opposite order to the
     * page.
     */
    public boolean sortReversed = false; // حالة التوجيه الحالي

    public Button retryButton;
    public ImageView retryImage,backButton;
    public String title,image;
    public TextView emptyText,retryText;
    public LottieAnimationView progressBar;
    public LinearLayout homeLayout;


    /**
     * Swaps to the alternate spinner background while the dropdown is open; onSpinnerClosed
     * restores the normal one.
     */
    @Override
    public void onSpinnerOpened() {

        seasonSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit_up));

    }
    @Override
    public void onSpinnerClosed() {

        seasonSpinner.setBackground(getResources().getDrawable(R.drawable.bg_spinner_fruit));

    }

    @SuppressLint({"ClickableViewAccessibility", "NotifyDataSetChanged"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_episeod);

        MobileAds.initialize(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            Window window = getWindow();
            WindowUtils.enableEdgeToEdge(window);

            View rootView = findViewById(android.R.id.content);
            ViewUtils.applyInsets(15, rootView);

        }



        title = getIntent().getStringExtra("title");

        RequestOptions placeholderListener = w_2.g()
                .placeholder(R.drawable.loading_shape)
                .centerCrop();


        emptyText = findViewById(R.id.text_not_eps);

        seasonSpinner = findViewById(R.id.spinner_eps);
        seasonSpinner.setSpinnerEventsListener(this);




        setSupportActionBar(findViewById(R.id.toolbar_eps));
        getSupportActionBar().setTitle("");



        backButton = findViewById(R.id.back_eps);

        retryImage = findViewById(R.id.retry_image_eps);
        retryButton = findViewById(R.id.retry_button_eps);
        retryText = findViewById(R.id.retry_text_eps);


        homeLayout = findViewById(R.id.textView_home_eps);
        homeLayout.setVisibility(View.GONE);


        backButton.setOnClickListener(new ClickAction(this,0));



        detailUrl = getIntent().getStringExtra("detailUrl");

        mainUrl = getIntent().getStringExtra("mainUrl");
        image = getIntent().getStringExtra("image");
        // Read from the same "detailUrl" extra, so it starts equal to detailUrl.
        detailUrlAlt = getIntent().getStringExtra("detailUrl");
        season = getIntent().getStringExtra("p_season");
        ip = getIntent().getStringExtra("ip");
        port = getIntent().getStringExtra("port");
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");

        proxyCheck = getIntent().getStringExtra("checkproxy_fs");

        progressBar = findViewById(R.id.progressBar2);
        recyclerView = findViewById(R.id.recyclerView_eps);

        // "movies" and "hindi" are tested before "seasons", so a URL containing both takes the
        // movie path; a null URL falls through to loadEpisodes. The movie path builds one item
        // whose link is the detail URL itself.
        if (detailUrlAlt != null && (detailUrlAlt.contains("movies") || detailUrlAlt.contains("hindi"))) {
            // Load_Movie
            episodes.add(new EpisodeItem("الفيلم",detailUrlAlt,title,image,detailUrlAlt,detailUrl,image));

            runOnUiThread(new ShowListTask(Episeod_Activity_FS.this,13));

        }
        else if(detailUrlAlt != null && detailUrlAlt.contains("seasons")){

            // Both loaders read the file and parse on the UI thread, since onCreate calls them
            // directly.
            loadSeasons();


        }

        else{

            loadEpisodes();

        }



        // Runs after the list was loaded, so when offline the no-internet layout replaces the list
        // screen.
        try{

            boolean isConnected = false;
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.isConnected();
            if(!isConnected){
                setContentView(R.layout.no_internet);
            }
        }
        catch (Exception exception){
            exception.printStackTrace();
        }

    } // End Method OnCreate





    /**
     * When the cache file is missing or unreadable the IOException is only printed, html stays
     * empty, no seasons are found and foundIndex stays 0.
     */
    public void loadSeasons() {
        StringBuilder cachedResponse = new StringBuilder();
        try {
            String fileName = "cached_response_fs.txt";
            FileInputStream fis = openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line;
            // readLine drops line breaks, so lines are joined with no separator before parsing.
            while ((line = reader.readLine()) != null) {
                cachedResponse.append(line);
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String html = cachedResponse.toString();

        System.out.println("html : " +html);

// 1. تحليل HTML
        Element doc = Jsoup.parse(html);

// 2. استخراج كل المواسم
        Elements seasonItems = doc.select("#seasonList > div");
        List<SeasonItem> seasonList = new ArrayList<>();
        List<String> hrefList = new ArrayList<>();
        List<String> imageList = new ArrayList<>();


        // Preferences keyed by detailUrl hold the last season link chosen for this title; null
        // means none was saved.
        SharedPreferences prefs = getSharedPreferences("SpinnerPrefs", Context.MODE_PRIVATE);
        String selectedHref = prefs.getString(detailUrl, null);

        // Defaults to 0 so the first season is preselected when no saved link matches.
        int foundIndex = 0;

        for (int i = 0; i < seasonItems.size(); i++) {

            //Get values
            Element item = seasonItems.get(i);
            Element seasonDiv = item.selectFirst(".seasonDiv");

            String href = "";
            String image = "";
            String title = "";

            // Rows without a .seasonDiv are skipped entirely, keeping seasonList, hrefList and
            // imageList parallel: index i refers to the same season in all three.
            if (seasonDiv != null) {
                 // Every digit anywhere in the onclick text is kept and joined, so "f(12,'a3')"
                 // would become "123".
                 href = seasonDiv.attr("onclick"); // نستخرج href من داخل onclick
                 //keep only the digits
                 href = href.replaceAll("[^0-9]","");

                Element titleElement = seasonDiv.selectFirst(".title");

                 // Replaces a whole-word match in the title with a longer form; a missing title
                 // element gives a fixed fallback string.
                 title = titleElement != null ? titleElement.text().replaceAll("\\bموسم\\b", "الموسم") : "غير معروف";

                Node imgElement = seasonDiv.selectFirst("img");
                 // The image URL comes from the data-src attribute, or an empty string when there
                 // is no img.
                 image = imgElement != null ? imgElement.attr("data-src") : "";


                SeasonItem episode = new SeasonItem(title);
                seasonList.add(episode);
                // Plain concatenation with no separators, so mainUrl and season must carry any
                // slashes or query text; a null part becomes the text "null".
                hrefList.add(mainUrl + season + href);
                imageList.add(image);



                // The saved value must have been stored in this same composed form to match.
                if (selectedHref != null && selectedHref.equals(mainUrl + season + href)) {
                    // size() - 1 is the index of the season just added; if several match, the last
                    // one wins.
                    foundIndex = seasonList.size() - 1; // امسك الفهرس

                }
            }


        } // end code


        int finalFoundIndex = foundIndex;

        // EpsUiTask gets the parallel lists, the preselected index and the preferences to bind the
        // spinner on the UI thread.
        runOnUiThread(new EpsUiTask(Episeod_Activity_FS.this,seasonList, finalFoundIndex, hrefList, imageList, prefs, 0));

        runOnUiThread(new ShowListTask(Episeod_Activity_FS.this,1));

    }   //loadSeasons




    /**
     * Each anchor under div#epAll becomes one item with its href and trimmed text, in page order;
     * a missing cache file leaves the list empty.
     */
    public void loadEpisodes() {

        StringBuilder cachedResponse = new StringBuilder();
        try {
            String fileName = "cached_response_fs.txt";
            FileInputStream fis = openFileInput(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                cachedResponse.append(line);
            }
            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String html = cachedResponse.toString();

        System.out.println("html : " +html);


// 1. تحليل HTML
        Element doc = Jsoup.parse(html);

// 2. استخراج روابط الحلقات
        Elements links = doc.select("div#epAll a");

        for (int i = 0, n = links.size(); i < n; i++) {
            Element a = links.get(i);

            String href = a.attr("href");
            String text = a.text().trim();



            // Every item carries the same title, image and both URLs; the image is passed twice.
            episodes.add(new EpisodeItem(text,href,title,image,detailUrlAlt,detailUrl,image));


        }

        runOnUiThread(new ShowListTask(Episeod_Activity_FS.this,0));

    }






    public void back_info(View view){

        finish();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.eps_menu, menu);
        // Returning true makes the inflated menu visible.
        return true;

    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Reversing twice restores page order; the adapter check covers a tap before any adapter
        // exists, in which case only the list is reversed.
        if (item.getItemId() == R.id.action_Sort) {
            sortReversed = !sortReversed;
            Collections.reverse(episodes);
            if (episodeAdapter != null) episodeAdapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }






}
