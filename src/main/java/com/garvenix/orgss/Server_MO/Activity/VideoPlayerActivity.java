/*
 * Plays one video stream, described by the launching intent's extras, with ExoPlayer in a
 * full-screen immersive layout. onCreate reads the extras, picks request headers and a stream type
 * from the URL text, builds the source through buildMediaSource (merged with a subtitle track when
 * one is given), then prepares and starts the player and binds the on-screen buttons to listener
 * objects that receive this activity. The lifecycle callbacks pause and resume playback, and
 * onStart and onStop restore and save the position in a private preferences file under the "save"
 * extra. player stays null when the "uri" extra is missing or empty, so each lifecycle method
 * checks it before use.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.SingleSampleMediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import dialogs.DialogClickListener;

import handlers.ProxyCallback;

import http.ConfigLoader;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import playerui.PlayerClickListener;
import playerui.PlayerEventListener;
import playerui.SystemUiVisibilityListener;


/**
 * Fields are public and mutable; all views and intent values are filled in during onCreate, so
 * they are null until then.
 */
public class VideoPlayerActivity extends AppCompatActivity {

    /**
     * onDestroy removes every pending callback and message on this handler, so none of them run
     * after the activity is gone.
     */
    public final Handler handler = new Handler();

    public static final int INITIAL_VALUE = 0;
    public ProgressBar progressView;
    /**
     * Holds the "url_download" extra when present and the "uri" extra otherwise; openDownload
     * sends it as the data of a view intent.
     */
    public String downloadUrl;
    public PlayerView playerView;
    public ExoPlayer player;
    public ImageView backButton;
    public CardView resizeButton;

    public TextView titleView;
    public TextView episodeView;
    public TextView speedText;

    public CardView downloadButton;
    /**
     * saveKey is the preferences key for the saved position; when it is null or empty, onStart and
     * onStop neither restore nor save anything.
     */
    public String videoName, episodeCount, saveKey;
    /**
     * Kept as strings and parsed with Integer.parseInt in onCreate, so a non-numeric value throws
     * NumberFormatException there.
     */
    public String width, height;
    /**
     * Read from the same "uri" extra; its substrings decide whether the HLS, DASH or progressive
     * branch is used.
     */
    public String mediaUrl;
    public float playbackSpeed;
    public ImageView lockButton;
    public CardView sourcesButton;
    public FrameLayout rootLayout;
    public FrameLayout playFrame;
    public View decorView;

    /**
     * Both listeners are built in the constructor, before onCreate, so they hold this activity
     * before any of its views are bound.
     */
    public final PlayerClickListener resizeListener;
    public final PlayerClickListener secondaryListener;

    /**
     * Created only when a media URL exists, then passed to the player builder.
     */
    public DefaultTrackSelector trackSelector;

    public VideoPlayerActivity() {
        new Handler();
        resizeListener = new PlayerClickListener(this, 5);
        secondaryListener = new PlayerClickListener(this, 0);
    }

    /**
     * Static, so the activity is passed in explicitly. It builds a cancelable dialog from the
     * custom message layout on a transparent background. The OK label gets a DialogClickListener
     * with code 5, and the cancel label only dismisses the dialog.
     */
    public static void showDownloadDialog(VideoPlayerActivity mo) {
        Dialog dialog = new Dialog(mo);
        dialog.setContentView(R.layout.custom_message);
        // -2 is WRAP_CONTENT, so the dialog window sizes itself to its content in both directions.
        dialog.getWindow().setLayout(-2, -2);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(mo.getResources().getColor(android.R.color.transparent)));
        dialog.setCancelable(true);
        TextView negative = (TextView) dialog.findViewById(R.id.message_ok);
        negative.setText("تحميل");
        TextView positive = (TextView) dialog.findViewById(R.id.message_cancel);
        TextView desc = (TextView) dialog.findViewById(R.id.text_txt_custom);
        String addTxt = "للتحميل قم بتثبيت تطبيق 1DM من جوجل بلاي";
        desc.setText(addTxt);
        negative.setOnClickListener(new DialogClickListener(mo, 5));
        positive.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    // streamType: 1 = HLS, 2 = DASH, anything else = progressive
    public static MediaSource buildMediaSource(String url, String subtitleUrl, String subtitleMime, int streamType, DefaultHttpDataSource.Factory dataSourceFactory) {
        // One MediaItem is built and reused; the HLS and DASH branches copy it with buildUpon and
        // set a MIME type, which lets DefaultMediaSourceFactory pick the matching source type.
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(url));
        MediaSource mediaSource;
        if (streamType == 1) {
            // The media item's stream keys filter the playlist inside the HLS factory.
            mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(
                    mediaItem.buildUpon().setMimeType(MimeTypes.APPLICATION_M3U8).build());
        } else if (streamType == 2) {

            // Same rule as the HLS branch: the manifest is filtered by the stream keys.
            mediaSource = new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(
                    mediaItem.buildUpon().setMimeType(MimeTypes.APPLICATION_MPD).build());

        } else {
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            // 1048576 bytes is 1 MiB: the progressive loader checks whether to keep loading after
            // each mebibyte it reads.
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                    .setContinueLoadingCheckIntervalBytes(1048576).createMediaSource(mediaItem);
        }

        // A subtitle track is added only for a non-null, non-empty URL. It is tagged as Arabic and
        // marked default so the selector enables it without user action.
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
            MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                    .setMimeType(subtitleMime).setLanguage("ar").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();
            // Treating load errors as end of stream means a failed subtitle download only ends
            // that track and does not stop the video.
            MediaSource subtitleSource = new SingleSampleMediaSource.Factory(dataSourceFactory)
                    .setTreatLoadErrorsAsEndOfStream(true).createMediaSource(subtitle, C.TIME_UNSET);
            // For example, "a.m3u8" with "s.srt" gives an HLS source merged with a SubRip
            // single-sample source, and both play in step.
            mediaSource = new MergingMediaSource(mediaSource, subtitleSource);

        }
        return mediaSource;
    }


    /**
     * Copied from the session config's playerMode; when no session helper exists it stays null for
     * the rest of onCreate.
     */
    public String showLink;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Window window = getWindow();
        // Keeps the display awake while this window is visible, so the screen does not time out
        // during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The cast requires the application class to be MyApplication; any other class throws
        // ClassCastException.
        AppConfig sessionHelper = ((MyApplication) getApplication()).sessionHelper;
        if (sessionHelper != null)
            showLink = sessionHelper.playerMode;
        else {
            // With no session config yet, a load is started whose result goes to ProxyCallback
            // rather than to showLink.
            new ConfigLoader(null).load(new ProxyCallback(this, 1));
        }


        if (showLink != null && showLink.contains("show")) {
        }

        try {
            // The protocol name comes from a string resource. Null key and trust managers make
            // init use the installed providers' defaults, and the resulting factory becomes the
            // process-wide default for HttpsURLConnection. A failure is only printed, and onCreate
            // continues.
            SSLContext sc = SSLContext.getInstance(getString(R.string.ssl));
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            System.out.println(e);
        }
        ////IDM
        downloadButton = this.findViewById(R.id.download_1dm);

        String uri = getIntent().getStringExtra("uri");
        String Intent_referer = getIntent().getStringExtra("referer");
        String Intent_check = getIntent().getStringExtra("check");
        String Intent_origin = getIntent().getStringExtra("origin");

        // The link is chosen by substring: "fasel" opens origin; otherwise origin is used only
        // when the value has neither "toon" nor "mp" and either has "filemoon" or lacks "gr". For
        // example, "abc" opens origin and "grx" opens uri.
        if (Intent_check != null) {
            if (Intent_check.contains("fasel") || (!Intent_check.contains("toon") && !Intent_check.contains("mp") && (Intent_check.contains("filemoon") || !Intent_check.contains("gr")))) {
                openInWebView(Intent_origin);
            } else {
                openInWebView(uri);
            }
        }


        videoName = getIntent().getStringExtra("name");
        episodeCount = getIntent().getStringExtra("eps");
        saveKey = getIntent().getStringExtra("save");
        width = getIntent().getStringExtra("width");
        height = getIntent().getStringExtra("height");

        // The download link falls back to the playback URI when no separate download extra is
        // given.
        String d = getIntent().getStringExtra("url_download");

        if (d != null)
            downloadUrl = d;
        else downloadUrl = uri;


        playFrame = findViewById(R.id.frame_play);

        speedText = findViewById(R.id.player_speed_text);

        CardView go = findViewById(R.id.playback_speed_btt);
        go.setOnClickListener(new PlayerClickListener(this, 1));

        playerView = findViewById(R.id.player_view);
        progressView = findViewById(R.id.progress_bar);


        //ads
        LinearLayout ads_layout = findViewById(R.id.showAdsLayout);
        TextView txt = findViewById(R.id.txtCounter);


        mediaUrl = getIntent().getStringExtra("uri");

        // An empty URL shows a toast and creates no player, but the button wiring below still
        // runs.
        if (mediaUrl == null || mediaUrl.isEmpty())
            Toast.makeText(this, "رابط الفيديو غير موجود", Toast.LENGTH_SHORT).show();
        else {

            trackSelector = new DefaultTrackSelector(this);
            // The seek back and seek forward controls each jump 10000 ms, that is 10 seconds.
            player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector)
                    .setSeekBackIncrementMs(10000L).setSeekForwardIncrementMs(10000L).build();
            playerView.setPlayer(player);

            // Both extras must be non-empty. Min and max size are set to the same pair, so "1280"
            // and "720" ask the selector for 1280x720 video, while the bitrate range 0 to
            // Integer.MAX_VALUE leaves bitrate open.
            if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {

                int i = Integer.parseInt(width);
                int i2 = Integer.parseInt(height);
                TrackSelectionParameters build = player.getTrackSelectionParameters().buildUpon()
                        .setMaxVideoSize(i, i2)
                        .setMinVideoSize(Integer.parseInt(width), Integer.parseInt(height))
                        .setMinVideoBitrate(0)
                        .setMaxVideoBitrate(Integer.MAX_VALUE)
                        .build();
                player.setTrackSelectionParameters(build);
                System.out.println("width : " + width);
                System.out.println("height : " + height);
            }


            String userAgent = getResources().getString(R.string.user_agent);

            // Cross-protocol redirects let a stream move between http and https without failing
            // the load.
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setUserAgent(userAgent);

            String test = getIntent().getStringExtra("mail");
            String referer = getIntent().getStringExtra("referer");
            String mat = getIntent().getStringExtra("photo");

            // Header choice: with "mail" present the referer value is sent as a Cookie header;
            // without "photo" it is sent as Referer; otherwise it is sent as both Referer and
            // Origin. Each branch sets a single map as the factory's default properties.
            if (referer != null) {
                if (test != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", referer);
                    dataSourceFactory.setDefaultRequestProperties(headers);
                    // Only a fixed message is logged here, not the cookie value.
                    Log.d("referer2", "cookie header set");
                } else if (mat == null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", referer);
                    dataSourceFactory.setDefaultRequestProperties(headers);
                    Log.d("referer", referer);
                } else {//mat

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", referer);
                    headers.put("Origin", referer);

                    dataSourceFactory.setDefaultRequestProperties(headers);


                    Log.d("referer3", referer);
                }

            }
            Log.d("LINK", mediaUrl);
            String subtitleUrl = getIntent().getStringExtra("subtitle");
            String background = getIntent().getStringExtra("background");
            String subtitleMime;
            // Only a ".srt" suffix selects SubRip; every other subtitle URL is treated as WebVTT.
            if (subtitleUrl != null && subtitleUrl.endsWith(".srt"))
                subtitleMime = "application/x-subrip";
            else
                subtitleMime = "text/vtt";

            // Captions get a black box only when "background" equals "black", ignoring case, so
            // "BLACK" also matches; any other value, or none, keeps them transparent.
            boolean isTransparent = !(background != null && background.equalsIgnoreCase("black"));
            boolean hasSubtitle = subtitleUrl != null && !subtitleUrl.isEmpty();
            MediaSource mediaSource;

            // "m3u8" is tested before "dash", so ".../dash/index.m3u8" is played as HLS; any URL
            // with neither falls to type 3, the progressive branch.
            if (mediaUrl.contains("m3u8")) {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 1, dataSourceFactory);
            } else if (mediaUrl.contains("dash")) {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 2, dataSourceFactory);
            } else {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 3, dataSourceFactory);
            }

            // Styling is applied only when a subtitle was attached. Edge type 1 with a black edge
            // color outlines the white bold text, and 80 px of bottom padding lifts the captions
            // above the bottom edge.
            if (hasSubtitle) {
                SubtitleView subtitleView = findViewById(R.id.exo_subtitles);
                if (subtitleView != null) {

                    int backgroundColor = isTransparent ? Color.TRANSPARENT : Color.BLACK;
                    CaptionStyleCompat captionStyle = new CaptionStyleCompat(Color.WHITE, backgroundColor, Color.TRANSPARENT, 1, Color.BLACK, Typeface.DEFAULT_BOLD);
                    subtitleView.setPadding(0, 0, 0, 80);
                    subtitleView.setStyle(captionStyle);

                    // 23 sp is converted to pixels through the display metrics.
                    subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
                }
            }

            // Replace the current playlist with the single media source
            List<MediaSource> mediaSources = Collections.singletonList(mediaSource);
            // The source list is set before prepare, so loading starts right away and playback
            // begins once the player is ready.
            player.setMediaSources(mediaSources);
            player.prepare();
            player.setPlayWhenReady(true);
            // The event listener is added after prepare, with this activity passed in.
            player.addListener(new PlayerEventListener(this));

        }
        if (showLink != null && showLink.contains("show")) {

        }

        // Stored for onWindowFocusChanged, which runs after onCreate and uses it to hide the
        // system bars.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        lockButton = findViewById(R.id.lock);
        sourcesButton = findViewById(R.id.sources_btt);
        rootLayout = findViewById(R.id.root);

        // Each button gets a PlayerClickListener for this activity with its own integer code.
        lockButton.setOnClickListener(new PlayerClickListener(this, 2));
        sourcesButton.setOnClickListener(new PlayerClickListener(this, 3));
        resizeButton = findViewById(R.id.resize_player);
        resizeButton.setOnClickListener(resizeListener);

        titleView = findViewById(R.id.video_title);
        episodeView = findViewById(R.id.videoEpisode);

        // The name and episode extras may be null, which leaves the text views empty.
        titleView.setText(videoName);
        episodeView.setText(episodeCount);

        backButton = findViewById(R.id.back);
        // The lambda captures the original "referer" extra and passes it to openDownload on each
        // tap.
        downloadButton.setOnClickListener(v -> openDownload(Intent_referer));

        backButton.setOnClickListener(new PlayerClickListener(this, 4));
    }


    @Override
    public final void onDestroy() {
        // Releasing the player frees its codecs and network loaders; the WebView is destroyed and
        // its field cleared so the object is no longer referenced.
        super.onDestroy();

        if (player != null) {

            // Release the player and everything it holds
            player.release();


        }
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public final void onStart() {
        super.onStart();
        // The position is read under saveKey, with 0 when nothing was saved. The "isPlaying" key
        // is shared by every saveKey, so the flag saved by the last video stopped is the one
        // applied. onResume runs next and sets playWhenReady to true again.
        if (saveKey != null && !saveKey.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("ExoPlayerState", Context.MODE_PRIVATE);
            long playbackPosition = sharedPreferences.getLong(saveKey, 0);
            boolean isPlaying = sharedPreferences.getBoolean("isPlaying", false);
            if (player != null) {
                player.seekTo(player.getCurrentMediaItemIndex(), playbackPosition);
                player.setPlayWhenReady(isPlaying);
            }
        }
    }

    @Override
    public final void onStop() {
        // Playback is paused first, then the position and play-when-ready flag are stored; apply
        // writes the preferences asynchronously.
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onStop");
        }

        if (saveKey != null && !saveKey.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("ExoPlayerState", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (player != null) {
                editor.putLong(saveKey, player.getCurrentPosition());
                editor.putBoolean("isPlaying", player.getPlayWhenReady());
                editor.apply();
            }
        }
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onPause");
        }

    }

    @Override
    public final void onRestart() {
        super.onRestart();

        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onRestart");
        }

    }

    public final int[] trackTypes = {2};

    // Hands the download link to a download manager app; without one, the install prompt shows.
    public final void openDownload(String referer) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(downloadUrl), "video/*");
        if (referer != null) intent.putExtra("Referer", referer);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showDownloadDialog(this);
        }
    }

    private WebView webView;

    /**
     * Any earlier WebView is destroyed first, so at most one exists at a time; the new one is not
     * added to any layout here and loads the link off-screen.
     */
    public final void openInWebView(String link) {
        if (webView != null) webView.destroy();
        webView = new WebView(this);

        webView.loadUrl(link);

    }


    @Override
    public final void onResume() {
        super.onResume();

        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onResume");
        }
    }


    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }

}
