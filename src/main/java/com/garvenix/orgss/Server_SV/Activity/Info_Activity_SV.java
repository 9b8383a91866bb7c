/*
 * Shows the details of one title. onCreate binds the views, shows the poster and name from the
 * "image" and "title" extras, sets the favorite icon from SharedPreferences "go2", hides the
 * detail views behind a loading animation and calls loadMovieInfo. loadMovieInfo runs HomeDataTask
 * with the URL held by the application's AppData; when that is null, it fetches through
 * RetryFetcher with a HomeFetchCallback. bindDetails stores values from an AppConfig and then
 * posts a task to the UI thread, and showRetryView swaps the loading animation for the retry
 * layout. translateGenre maps genre names to Arabic labels, and the popup menu opens a MenuDialog.
 */
package com.garvenix.orgss.Server_SV.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import window.WindowUtils;

import j1.ViewUtils;

import dialogs.MenuDialog;

import androidx.activity.h_2;

import core.AppConfig;
import core.AppData;

import f8.HomeDataTask;

import ec.InfoClickListener;

import loader.RetryFetcher;

import ec.HomeFetchCallback;

public class Info_Activity_SV extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    public String subtitle;
    public String castList;
    public String trailerUrl;
    public String title;
    public TextView categoryText;
    public TextView storyText;
    public TextView notStoryText;
    public CardView storyCard;
    public ShapeableImageView posterImage;
    public TextView movieName;
    public TextView movieRate;
    public ImageView backImage;
    public LottieAnimationView loadingView;
    public LinearLayout homeLayout;
    public TextView movieDate;
    public TextView movieTime;
    public ImageView retryImage;
    public Button retryButton;
    public TextView retryText;
    public ImageView favoriteImage;
    public TextView episodesButton;
    public ConstraintLayout episodesLayout;
    /**
     * Preferences file "go2", keyed by detailUrl; a stored value of "1" marks the title as a
     * favorite.
     */
    public SharedPreferences preferences;
    public String detailUrl;
    public String genre;
    public String imageUrl;
    public ImageView menuImage;
    public TextView storyName;
    /**
     * domainName, genre, year, duration, country and language are all written by bindDetails from
     * an AppConfig.
     */
    public String domainName;
    public String year;
    public String duration;
    public String country;
    public String language;

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_info);
        if (Build.VERSION.SDK_INT >= 35) {
            WindowUtils.applyEdgeToEdge(getWindow());
            final View findViewById2 = findViewById(android.R.id.content);
            ViewUtils.applyInsets(22, findViewById2);
        }

        this.storyCard = (CardView) findViewById(R.id.card_story);
        this.storyText = (TextView) findViewById(R.id.story);
        this.posterImage = (ShapeableImageView) findViewById(R.id.posterNormalImg);
        this.movieName = (TextView) findViewById(R.id.movieNameTxt);
        this.movieRate = (TextView) findViewById(R.id.movieRateTxt);
        this.backImage = (ImageView) findViewById(R.id.backImg);
        this.loadingView = (LottieAnimationView) findViewById(R.id.prg_info);
        this.movieDate = (TextView) findViewById(R.id.movieDateTxt);
        this.movieTime = (TextView) findViewById(R.id.movieTimeTxt);
        this.favoriteImage = (ImageView) findViewById(R.id.favImg);
        this.categoryText = (TextView) findViewById(R.id.cattxt);
        this.notStoryText = (TextView) findViewById(R.id.not_story);
        this.episodesButton = (TextView) findViewById(R.id.eps_btn);
        this.episodesLayout = (ConstraintLayout) findViewById(R.id.constrain_Eps);
        this.storyName = (TextView) findViewById(R.id.name_story);
        this.menuImage = (ImageView) findViewById(R.id.list_menu);
        this.homeLayout = (LinearLayout) findViewById(R.id.textView_home_info);

        this.title = getIntent().getStringExtra("title");
        this.imageUrl = getIntent().getStringExtra("image");
        this.detailUrl = getIntent().getStringExtra("detailUrl");
        this.retryImage = (ImageView) findViewById(R.id.retry_image_info);
        this.retryButton = (Button) findViewById(R.id.retry_button_info);
        this.retryText = (TextView) findViewById(R.id.retry_text_info);

        // The retry layout starts hidden; showRetryView is what makes it visible.
        this.homeLayout.setVisibility(View.GONE);
        this.preferences = getSharedPreferences("go2", 0);
        RequestOptions transform = w_2.g().placeholder(R.drawable.loading_shape);
        // Glide starts loading the poster at once with the loading_shape placeholder, but the
        // poster view is hidden further down in onCreate.
        com.bumptech.glide.Glide.with(this).load(this.imageUrl).apply(transform).into(this.posterImage);
        this.movieName.setText(this.title);

        ((ImageView) findViewById(R.id.list_menu)).setOnClickListener(new InfoClickListener(this, 0));
        // With no connected network the layout is replaced by no_internet; the fields above still
        // point to the activity_info views, and the steps below still run on them.
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            if (!isConnected) {
                setContentView(com.garvenix.orgss.R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the exact string "1" counts as a favorite; a missing key yields the default "" and
        // shows the border icon.
        if (this.preferences.getString(this.detailUrl, "").equals("1")) {
            this.favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            this.favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }

        // The menu and favorite clicks go to InfoClickListener with codes 0 and 1; the retry
        // button gets code 2 in showRetryView.
        this.favoriteImage.setOnClickListener(new InfoClickListener(this, 1));

        // All detail views are hidden and the loading animation is shown before loadMovieInfo
        // starts, so nothing partial is visible while data loads.
        this.storyCard.setVisibility(View.GONE);
        this.posterImage.setVisibility(View.GONE);
        this.movieName.setVisibility(View.GONE);
        this.categoryText.setVisibility(View.GONE);
        this.movieRate.setVisibility(View.GONE);
        this.movieDate.setVisibility(View.GONE);
        this.movieTime.setVisibility(View.GONE);
        this.episodesButton.setVisibility(View.GONE);
        this.storyText.setVisibility(View.GONE);
        this.storyName.setVisibility(View.GONE);
        this.episodesLayout.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        this.backImage.setVisibility(View.GONE);
        this.favoriteImage.setVisibility(View.GONE);
        this.menuImage.setVisibility(View.GONE);
        loadMovieInfo();
    }

    /**
     * Builds the map on every call and returns the label for an exact, case-sensitive key,
     * otherwise the input unchanged. English names and Arabic names with the article both map,
     * e.g. "Drama" and "الدراما" both give "دراما". "Anime" or a combined "Action, Drama" is not a
     * key and comes back as given, and null comes back as null because no key is null.
     */
    public static String translateGenre(String genre) {
        Map hashMap = new HashMap();
        hashMap.put("Action", "أكشن");
        hashMap.put("Comedy", "كوميديا");
        hashMap.put("Drama", "دراما");
        hashMap.put("Romance", "رومانسي");
        hashMap.put("Crime", "جريمة");
        hashMap.put("Fantasy", "خيال");
        hashMap.put("Western", "غربي");
        hashMap.put("Game-Show", "لعبة");
        hashMap.put("Friendship", "صداقة");
        hashMap.put("History", "تاريخ");
        hashMap.put("School", "مدرسي");
        hashMap.put("Psychological", "نفسي");
        hashMap.put("Musical", "موسيقي");
        hashMap.put("Mystery", "غموض");
        hashMap.put("Office", "مكتبي");
        hashMap.put("Music", "موسيقى");
        hashMap.put("Short", "قصير");
        hashMap.put("Sci-Fi", "خيال علمي");
        hashMap.put("Life", "حياة");
        hashMap.put("Sport", "رياضة");
        hashMap.put("Biography", "سيرة شخصية");
        hashMap.put("Reality-TV", "تلفزيون الواقع");
        hashMap.put("Horror", "رعب");
        hashMap.put("Zombies", "زومبي");
        hashMap.put("Talk-Show", "برنامج حواري");
        hashMap.put("Supernatural", "خارق للطبيعة");
        hashMap.put("Thriller", "إثارة");
        hashMap.put("Youth", "شباب");
        hashMap.put("War", "حرب");
        hashMap.put("Adventure", "مغامرة");
        hashMap.put("Documentary", "وثائقي");
        hashMap.put("Animation", "انيميشن");
        hashMap.put("Family", "عائلي");
        hashMap.put("Historical", "تاريخي");
        hashMap.put("Sitcom", "سيتكوم");
        hashMap.put("Business", "أعمال");
        hashMap.put("الإثارة", "إثارة");
        hashMap.put("الجريمة", "جريمة");
        hashMap.put("الدراما", "دراما");
        hashMap.put("الأكشن", "أكشن");
        hashMap.put("الغموض", "غموض");
        hashMap.put("TV Movie", "فيلم تلفزيوني");
        hashMap.put("Action & Adventure", "أكشن ومغامرة");
        hashMap.put("السيرة الذاتية", "سيرة ذاتية");
        hashMap.put("N/A", "ترفيهي");
        hashMap.put("الكوميديا", "كوميديا");
        hashMap.put("الرومانسية", "رومانسية");
        return hashMap.containsKey(genre) ? (String) hashMap.get(genre) : genre;
    }

 /**
  * Copies the six AppConfig values into fields before posting the task, so the task on the UI
  * thread sees them all set; runOnUiThread posts it when called from another thread.
  */
 public final void bindDetails(AppConfig config) {
        domainName = config.eiskDomain;

        genre = config.eiskGenre;
        year = config.eiskYear;
        duration = config.eiskDuration;
        country = config.eiskCountry;
        language = config.eiskLanguage;
        Log.d("eisk_domin", domainName);
        runOnUiThread(new h_2(this,23));
    }

    /**
     * Uses the application's timeTracker when it is already set; otherwise the request goes
     * through RetryFetcher(26) with a HomeFetchCallback bound to this activity.
     */
    public final void loadMovieInfo() {
        AppData domainFetch = ((MyApplication) getApplication()).timeTracker;
        if(domainFetch !=null){
            String url = domainFetch.eisk;
            Log.d("eisk_home", url);
            // Called from onCreate on the main thread, so runOnUiThread runs HomeDataTask at once
            // instead of posting it.
            runOnUiThread(new HomeDataTask(this,url,4));
        }else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this,26));
        }
    }

    public void back_info(View view) {
        finish();
    }

    /**
     * Takes the activity as a parameter instead of using this; it shows the retry layout, hides
     * the loading animation and sets the retry button's listener with code 2 on every call.
     */
    public static void  showRetryView(Info_Activity_SV activity ){
        activity.homeLayout.setVisibility(View.VISIBLE);
        activity.loadingView.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    /**
     * Only menu_list is handled: it opens a MenuDialog with the title, image, detail URL and
     * "eisk", then returns true; other items return false. getTag() is read before the dialog is
     * added, so the dialog is shown with a null tag.
     */
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menu_list) {
            MenuDialog dialog = MenuDialog.newInstance(this.title, this.imageUrl,
                    this.detailUrl, "eisk");
            dialog.show(getSupportFragmentManager(), dialog.getTag());
            return true;
        }
        return false;
    }
}
