/*
 * Shows one news item passed in through the Intent: an image loaded with Glide, plus the title,
 * date and story text. A YouTube player card is shown only when the trailer extra is non-empty.
 * The player view observes the activity lifecycle and gets a PlayerListener built with this
 * activity.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;
import com.garvenix.orgss.R;

import androidx.appcompat.app.AppCompatActivity;

import player.PlayerListener;

public class News_Activity extends AppCompatActivity {

    public ImageView imageView;
    public TextView titleView, dateView, storyView;
    public String imageUrl, title, date, story;
    public CardView trailerCard;
    public String  trailerUrl,extraText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);
        trailerCard = findViewById(R.id.card_news);
        trailerUrl = getIntent().getStringExtra("trailler");
        Log.d("TRAIILER", trailerUrl);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.youtube_player_view);

        // Registering the player view as a lifecycle observer lets it follow the activity's
        // lifecycle events.
        getLifecycle().addObserver(youTubePlayerView);

        PlayerListener eventListener = new PlayerListener(this, 2);

        youTubePlayerView.addYouTubePlayerListener(eventListener);

        // An empty string hides the trailer card, and any other value shows it.
        if (!trailerUrl.isEmpty()){
            trailerCard.setVisibility(View.VISIBLE);
        }else {
            trailerCard.setVisibility(View.GONE);

        }

            // The trailer label's text is set in code rather than taken from a string resource.
            TextView trexr =  findViewById(R.id.txt_trailler);
            trexr.setText("العرض الدعائي");


        imageUrl = getIntent().getStringExtra("image");
        title = getIntent().getStringExtra("title");
        date = getIntent().getStringExtra("date");
        story = getIntent().getStringExtra("story");

        Log.d("DATE", title);

        imageView = findViewById(R.id.Image_News_2);
        titleView = findViewById(R.id.Text_News_2);
        dateView = findViewById(R.id.date_txt);
        storyView = findViewById(R.id.story_title);

        // Glide loads the image off the main thread and sets it into imageView once it is ready.
        Glide.with(this).load(imageUrl).into(imageView);
        titleView.setText(title);
        dateView.setText(date);
        storyView.setText(story);
    }

    /**
     * The View parameter matches the signature a layout onClick attribute requires; it simply
     * closes the screen.
     */
    public void back_news(View view) {
        finish();
    }
}
