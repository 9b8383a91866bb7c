/*
 * Shows the detail screen for one title named by the intent extras "title", "image" and
 * "detailUrl". The poster and name are set at once, every content view is hidden behind a progress
 * animation, and loadHomeData then either hands cached application data to HomeDataTask or starts
 * a RetryFetcher. applyDetails takes an AppConfig and posts ShowListTask to the UI thread, while
 * showRetry replaces the progress animation with the retry layout. A favourite flag is stored per
 * detailUrl in the "go2" preferences, and the overflow icon opens a MenuDialog through
 * onMenuItemClick.
 */
package com.garvenix.orgss.Server_FS.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import ec.InfoClickListener;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.datepicker.w_2;
import com.google.android.material.imageview.ShapeableImageView;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import ec.HomeFetchCallback;

import com.bumptech.glide.request.RequestOptions;

import androidx.appcompat.app.AppCompatActivity;

import j1.ViewUtils;

import java.util.HashMap;
import java.util.Map;

import core.AppConfig;
import core.AppData;

import tasks.ShowListTask;

import f8.HomeDataTask;

import dialogs.MenuDialog;

import loader.RetryFetcher;

public class Info_Activity_FS extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {
    public static final int DEFAULT_VALUE = 0;
    public String detailUrl;
    public String imageUrl;
    public String movieTitle;

    public LottieAnimationView progressAnimation;

    public ImageView favoriteImage;

    public TextView categoryText,
            movieRateText,
            movieDateText,
            movieTimeText,
            movieNameText,
            storyLabelText,
            notStoryText,
            episodesText,
            nameStoryText;
    public ConstraintLayout episodesLayout;
    public CardView storyCard;
    public ShapeableImageView posterImage;
    public ImageView backImage, menuImage;
    /**
     * Private "go2" preferences used as a favourites table: the key is the title's detailUrl and
     * the value "1" marks a favourite.
     */
    public SharedPreferences preferences;
    public ImageView retryImage;

    public Button retryButton;
    public TextView retryText;
    public LinearLayout infoLayout;
    public String movieYear;
    public String storyText;
    public String movieGenre;
    public String movieCountry;
    public String movieAwards;
    public String directorName;
    public String movieCast;
    public String movieLanguage;
    public String movieQuality;
    public String movieTrailer;
    public String movieStudio;
    public String movieCreator;
    public String movieType;
    public String movieSource;
    public String movieRating;
    public String movieStatus;

    /**
     * Static so objects holding the activity can call it. Because onCreate starts infoLayout as
     * GONE, this is where it becomes visible; the progress animation is hidden and the retry
     * button gets an InfoClickListener bound to this activity.
     */
    public static void showRetry(Info_Activity_FS activity) {
        activity.infoLayout.setVisibility(View.VISIBLE);
        activity.progressAnimation.setVisibility(View.GONE);
        activity.retryButton.setOnClickListener(new InfoClickListener(activity, 2));
    }

    /**
     * Looks up the whole string exactly and case-sensitively, so an unknown value such as "action"
     * or "Action, Drama" is returned unchanged. Both English names and some Arabic forms are keys,
     * and the Arabic forms map to a shorter label.
     */
    public static String translateGenre(String genre) {
        String[] genreTranslations = {
                "Action", "أكشن",
                "Comedy", "كوميديا",
                "Drama", "دراما",
                "Romance", "رومانسي",
                "Crime", "جريمة",
                "Fantasy", "خيال",
                "Western", "غربي",
                "Game-Show", "لعبة",
                "Friendship", "صداقة",
                "History", "تاريخ",
                "School", "مدرسي",
                "Psychological", "نفسي",
                "Musical", "موسيقي",
                "Mystery", "غموض",
                "Office", "مكتبي",
                "Music", "موسيقى",
                "Short", "قصير",
                "Sci-Fi", "خيال علمي",
                "Life", "حياة",
                "Sport", "رياضة",
                "Biography", "سيرة شخصية",
                "Reality-TV", "تلفزيون الواقع",
                "Horror", "رعب",
                "Zombies", "زومبي",
                "Talk-Show", "برنامج حواري",
                "Supernatural", "خارق للطبيعة",
                "Thriller", "إثارة",
                "Youth", "شباب",
                "War", "حرب",
                "Adventure", "مغامرة",
                "Documentary", "وثائقي",
                "Animation", "انيميشن",
                "Family", "عائلي",
                "Historical", "تاريخي",
                "Sitcom", "سيتكوم",
                "Business", "أعمال",
                "الإثارة", "إثارة",
                "الجريمة", "جريمة",
                "الدراما", "دراما",
                "الأكشن", "أكشن",
                "الغموض", "غموض",
                "السيرة الذاتية", "سيرة ذاتية",
                "N/A", "ترفيهي",
                "الكوميديا", "كوميديا",
                "الرومانسية", "رومانسية"
        };
        // The flat array alternates key and value, so the loop steps by two and the array must
        // keep an even length. The map is rebuilt on every call.
        Map<String, String> genreMap = new HashMap<>();
        for (int i = 0; i < genreTranslations.length; i += 2) {
            genreMap.put(genreTranslations[i], genreTranslations[i + 1]);
        }
        // A null genre is never a key, so it comes back as null; "Sci-Fi" yields the two-word
        // label stored in its pair.
        return genreMap.containsKey(genre) ? genreMap.get(genre) : genre;
    }

    /**
     * Views are bound and extras read before the poster load and the listeners use them, and
     * loadHomeData runs last so the loading state is already on screen.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.WindowUtils.e(getWindow());
            ViewUtils.applyInsets(16, findViewById(android.R.id.content));
        }
        storyCard = findViewById(R.id.card_story);
        storyLabelText = findViewById(R.id.story);
        posterImage = findViewById(R.id.posterNormalImg);
        movieNameText = findViewById(R.id.movieNameTxt);
        movieRateText = findViewById(R.id.movieRateTxt);
        backImage = findViewById(R.id.backImg);
        progressAnimation = findViewById(R.id.prg_info);
        movieDateText = findViewById(R.id.movieDateTxt);
        movieTimeText = findViewById(R.id.movieTimeTxt);
        favoriteImage = findViewById(R.id.favImg);
        categoryText = findViewById(R.id.cattxt);
        notStoryText = findViewById(R.id.not_story);
        episodesText = findViewById(R.id.eps_btn);
        episodesLayout = findViewById(R.id.constrain_Eps);
        nameStoryText = findViewById(R.id.name_story);
        menuImage = findViewById(R.id.list_menu);
        infoLayout = findViewById(R.id.textView_home_info);
        // These extras are null when absent; detailUrl is also the favourites key and is passed to
        // the menu dialog.
        movieTitle = getIntent().getStringExtra("title");
        imageUrl = getIntent().getStringExtra("image");
        detailUrl = getIntent().getStringExtra("detailUrl");
        retryImage = findViewById(R.id.retry_image_info);
        retryButton = findViewById(R.id.retry_button_info);
        retryText = findViewById(R.id.retry_text_info);
        infoLayout.setVisibility(View.GONE);
        preferences = getSharedPreferences("go2", Context.MODE_PRIVATE);
        RequestOptions options = w_2.g()
                .placeholder(R.drawable.loading_shape); // الصورة أثناء التحميل
        com.bumptech.glide.Glide.with(this).load(imageUrl).apply(options).into(posterImage);
        movieNameText.setText(movieTitle);
        ((ImageView)findViewById(R.id.list_menu)).setOnClickListener(v -> {
            // Each click builds a fresh PopupMenu from menu_list, anchored to the tapped view, and
            // sends selections to onMenuItemClick.
            PopupMenu popup = new PopupMenu(Info_Activity_FS.this,v);
            MenuInflater infla = popup.getMenuInflater();
            infla.inflate(R.menu.menu_list, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
        });
        // With no connected network the layout is replaced by no_internet, and the views bound
        // above are no longer on screen. An exception during the lookup is only printed, and the
        // normal layout stays.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // إذا لم يكن الجهاز متصلاً بالإنترنت، عرض صفحة "لا يوجد اتصال"
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected())) {
                setContentView(R.layout.no_internet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the exact value "1" counts; a missing key reads as "" and gives the outlined icon.
        if (preferences.getString(detailUrl, "").equals("1")) {
            favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);
        } else {
            favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
        }
        // Each tap flips the stored flag between "1" and "0" and swaps the icon to match. apply()
        // updates the in-memory preferences at once, so a quick second tap reads the new value.
        favoriteImage.setOnClickListener(v -> {
            if (preferences.getString(detailUrl, "").equals("1")) {
                preferences.edit().putString(detailUrl, "0").apply();
                favoriteImage.setImageResource(R.drawable.baseline_favorite_border_24);
            } else {
                preferences.edit().putString(detailUrl, "1").apply();
                favoriteImage.setImageResource(R.drawable.ic_round_favorite_24);

            }
            MenuDialog.favourite(this, null);
        });
        // Only the progress animation stays visible until another step changes these visibilities.
        storyCard.setVisibility(View.GONE);
        posterImage.setVisibility(View.GONE);
        movieNameText.setVisibility(View.GONE);
        categoryText.setVisibility(View.GONE);
        movieRateText.setVisibility(View.GONE);
        movieDateText.setVisibility(View.GONE);
        movieTimeText.setVisibility(View.GONE);
        episodesText.setVisibility(View.GONE);
        storyLabelText.setVisibility(View.GONE);
        nameStoryText.setVisibility(View.GONE);
        episodesLayout.setVisibility(View.GONE);
        progressAnimation.setVisibility(View.VISIBLE);
        backImage.setVisibility(View.GONE);
        favoriteImage.setVisibility(View.GONE);
        menuImage.setVisibility(View.GONE);
        loadHomeData();
    }
    /**
     * Handles only menu_list, opening a MenuDialog with the title, image, detailUrl and "fasel";
     * true consumes the click, and any other item returns false.
     */
    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != R.id.menu_list) {
            return false;
        }
        MenuDialog dialog = MenuDialog.newInstance(this.movieTitle, this.imageUrl,this.detailUrl,"fasel");
        dialog.show(getSupportFragmentManager(), dialog.getTag());
        return true;
    }
    /**
     * Copies seven fields from the AppConfig and then posts ShowListTask through runOnUiThread.
     * That runs the task at once on the UI thread and queues it otherwise, so this method can be
     * called from a worker thread.
     */
    public final void applyDetails(AppConfig detailsModel) {
        directorName = detailsModel.directorName;
        movieYear = detailsModel.movieYear;
        storyText = detailsModel.storyText;
        movieGenre = detailsModel.movieGenre;
        movieCountry = detailsModel.movieCountry;
        movieCast = detailsModel.movieCast;
        movieLanguage = detailsModel.movieLanguage;
        Log.d("fasel_domin",directorName);
        runOnUiThread(new ShowListTask(this,16));
    }


    /**
     * When the application's timeTracker is set, its fasel string goes straight to HomeDataTask on
     * the UI thread. When it is null, a RetryFetcher fetches with a HomeFetchCallback bound to
     * this activity.
     */
    public final void loadHomeData() {
        MyApplication app = (MyApplication) getApplication();
        AppData timeData = app.timeTracker;
        if (timeData != null) {
                String home = timeData.fasel;
                Log.d("fasel_home",home);
                runOnUiThread(new HomeDataTask(this, home,6));
        } else {
            new RetryFetcher(26).fetch(new HomeFetchCallback(this,21));
        }
    }
    /**
     * Takes a View so it matches the click-handler signature, and finishes the activity.
     */
    public void back_info(View view) {
        finish();
    }
}
