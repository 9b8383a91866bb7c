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

import androidx.cardview.widget.CardView;

import analytics.AnalyticsCollectorImpl;
import analytics.AnalyticsSink;

import appcompat.AppCompatBaseActivity;

import callbacks.PlayerCallbacks;

import com.google.android.exoplayer2.source.dash.DashMediaSource$Factory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource$Factory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.material.datepicker.w_2;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;

import common.DrmProviderImpl;
import common.LoadErrorPolicy;

import config.ConfigLoader;

import cues.Cues;

import dash.DashSource;
import dash.DataSourceProvider;

import dialogs.DialogClickListener;

import drm.DrmManager;

import events.PlayerEvents;

import exo.FocusManager;
import exo.InvalidSeekException;
import exo.LibraryInfo;
import exo.LocalConfig;
import exo.MediaEntry;
import exo.MediaEntryBuilder;
import exo.MediaSourceHolder;
import exo.MediaSourceInfoHolder;
import exo.MediaSourceListUpdate;
import exo.PlaybackInfo;
import exo.PlayerBuilder;
import exo.PlayerImpl;
import exo.PlaylistTimeline;
import exo.SimplePlayer;
import exo.SubtitleBuilder;
import exo.SubtitleConfig;

import extractor.ExtractorsFactoryImpl;

import hls.HlsSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import listeners.SearchQueryListener;

import loader.LoaderFactory;

import manifest.DashParser;

import model.AppConfig;

import playerui.PlayerClickListener;
import playerui.PlayerEventListener;
import playerui.SystemUiVisibilityListener;

import playlist.Checks;
import playlist.PlaylistParserFactory;
import playlist.PlaylistTracker;

import selection.BaseTrackSelector;
import selection.SelectionParameters;
import selection.SelectionParametersBuilder;
import selection.VideoTrackSelector;

import source.MaskingTimeline;
import source.MediaSourceBase;
import source.MergedMediaSource;
import source.ProgressiveSource;
import source.ShuffleOrderImpl;
import source.SubtitleSource;

import suppliers.InstanceSupplier;

import support.FilteringWrapper;
import support.ServerFetcher;

import text.CaptionStyle;

import upstream.BandwidthMeterBase;
import upstream.BandwidthMeterImpl;
import upstream.DashChunkFactory;
import upstream.HttpSourceFactory;
import upstream.ManifestParser;

import util.HandlerWrapperImpl;
import util.PlatformUtil;
import util.PlayerLog;

public class VideoPlayerActivity extends AppCompatBaseActivity {

    public final Handler handler = new Handler();

    public static final int INITIAL_VALUE = 0;
    public ProgressBar progressView;
    public String downloadUrl;
    public PlayerView playerView;
    public SimplePlayer player;
    public ImageView backButton;
    public CardView resizeButton;

    public TextView titleView;
    public TextView episodeView;
    public TextView speedText;

    public CardView downloadButton;
    public String videoName, episodeCount, saveKey;
    public String width, height;
    public String mediaUrl;
    public float playbackSpeed;
    public ImageView lockButton;
    public CardView sourcesButton;
    public FrameLayout rootLayout;
    public FrameLayout playFrame;
    public View decorView;

    public final PlayerClickListener resizeListener;
    public final PlayerClickListener secondaryListener;

    public VideoTrackSelector trackSelector;

    public VideoPlayerActivity() {
        new Handler();
        resizeListener = new PlayerClickListener(this, 5);
        secondaryListener = new PlayerClickListener(this, 0);
    }

    public static void showDownloadDialog(VideoPlayerActivity mo) {
        Dialog dialog = new Dialog(mo);
        dialog.setContentView(R.layout.custom_message);
        w_2.v(dialog, -2, -2, android.R.color.transparent, true);
        TextView negative = (TextView) dialog.findViewById(R.id.message_ok);
        negative.setText("تحميل");
        TextView positive = (TextView) dialog.findViewById(R.id.message_cancel);
        TextView desc = (TextView) dialog.findViewById(R.id.text_txt_custom);
        String addTxt = "للتحميل قم بتثبيت تطبيق 1DM من جوجل بلاي";
        desc.setText(addTxt);
        negative.setOnClickListener(new DialogClickListener(mo, 5));
        w_2.w(dialog, 14, positive);
    }

    // streamType: 1 = HLS, 2 = DASH, anything else = progressive
    public static MediaSourceBase buildMediaSource(String url, String subtitleUrl, String subtitleMime, int streamType, HttpSourceFactory dataSourceFactory) {
        MediaEntryBuilder mediaItemBuilder = new MediaEntryBuilder();
        mediaItemBuilder.uri = Uri.parse(url);
        MediaEntry mediaItem = mediaItemBuilder.build();
        LocalConfig playback = mediaItem.localConfig;
        MediaSourceBase mediaSource;
        if (streamType == 1) {
            HlsMediaSource$Factory factory = new HlsMediaSource$Factory(dataSourceFactory);

            PlaylistParserFactory parserFactory = factory.c;

            // Stream-key filtering wraps the parser only when the media item lists stream keys. An
            // empty list uses the parser as is.
            PlaylistParserFactory cmcdConfiguration = playback.streamKeys.isEmpty() ? parserFactory : new ServerFetcher(parserFactory, 12, playback.streamKeys);

            DataSourceProvider extractorFactory = factory.a;
            ConfigLoader mediaPlaylistDataSourceFactory = factory.b;
            LoaderFactory drmSessionManager = factory.e;
            DrmManager loadErrorHandlingPolicy = factory.f.get(mediaItem);
            LoadErrorPolicy compositeSequenceableLoaderFactory = factory.g;
            DataSourceProvider extractorFactory1 = factory.a;
            PlaylistTracker playlistTracker = new PlaylistTracker(extractorFactory1, compositeSequenceableLoaderFactory, cmcdConfiguration);


            long timestampAdjusterInitializationTimeoutMs = factory.j;
            boolean useSessionKeys = factory.h;
            int metadataType = factory.i;
            mediaSource = new HlsSource(
                    mediaItem,
                    extractorFactory,
                    mediaPlaylistDataSourceFactory,
                    drmSessionManager,
                    loadErrorHandlingPolicy,
                    compositeSequenceableLoaderFactory,
                    playlistTracker,
                    timestampAdjusterInitializationTimeoutMs,
                    useSessionKeys,
                    metadataType);
        } else if (streamType == 2) {

            DashMediaSource$Factory factory = new DashMediaSource$Factory(dataSourceFactory);
            DashParser defaultDashChunkSource = new DashParser();

            // Same rule as the HLS branch: the manifest parser is wrapped only when stream keys
            // are present.
            ManifestParser manifestParser = playback.streamKeys.isEmpty() ? defaultDashChunkSource : new FilteringWrapper(defaultDashChunkSource, 11, playback.streamKeys);
            DashChunkFactory chunkSourceFactory = factory.b;
            DataSourceProvider extractorFactory = factory.a;

            LoaderFactory drmSessionManager = factory.d;
            DrmManager loadErrorHandlingPolicy = factory.c.get(mediaItem);

            LoadErrorPolicy compositeSequenceableLoaderFactory = factory.e;
            long livePresentationDelayMs = factory.f;
            long targetLiveOffsetIncrementOnRebufferMs = factory.g;


            mediaSource = new DashSource(mediaItem, chunkSourceFactory, manifestParser, extractorFactory, drmSessionManager, loadErrorHandlingPolicy, compositeSequenceableLoaderFactory, livePresentationDelayMs, targetLiveOffsetIncrementOnRebufferMs);

        } else {
            ExtractorsFactoryImpl extractorsFactory = new ExtractorsFactoryImpl();
            PlayerCallbacks progressiveFactory = new PlayerCallbacks(extractorsFactory, 21);
            DrmProviderImpl drmProvider = new DrmProviderImpl(4);
            LoadErrorPolicy loadErrorPolicy = new LoadErrorPolicy(1);
            // 1048576 = 1024 * 1024 bytes.
            ProgressiveSource progressiveSource = new ProgressiveSource(mediaItem, dataSourceFactory, progressiveFactory, drmProvider.get(mediaItem), loadErrorPolicy, 1048576);
            mediaSource = progressiveSource;
        }

        // A null or empty subtitle URL returns the primary source alone. Otherwise the subtitle is
        // merged in as a second source.
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
            SubtitleBuilder subtitleBuilder = new SubtitleBuilder(Uri.parse(subtitleUrl));
            subtitleBuilder.mimeType = subtitleMime;
            subtitleBuilder.language = "ar";
            // Flag 1 is the default selection flag, so the Arabic track is picked without user
            // action.
            subtitleBuilder.selectionFlags = 1;
            SubtitleConfig subtitle = new SubtitleConfig(subtitleBuilder);
            LoadErrorPolicy loadErrorPolicy = new LoadErrorPolicy(1);
            SubtitleSource subtitleSource = new SubtitleSource(null, subtitle, dataSourceFactory, loadErrorPolicy, true, null);
            MediaSourceBase[] mediaSources = {mediaSource, subtitleSource};
            mediaSource = new MergedMediaSource(mediaSources);

        }
        return mediaSource;
    }


    public String showLink;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        AppConfig sessionHelper = ((MyApplication) getApplication()).appConfig;
        if (sessionHelper != null)
            showLink = sessionHelper.playerMode;
        else {
            new ConfigLoader(null).load(new SearchQueryListener(this, 1));
        }


        if (showLink != null && showLink.contains("show")) {
        }

        // This replaces the process-wide default socket factory for HttpsURLConnection. Null
        // managers mean the platform defaults are used. On failure the exception is only printed
        // and the previous default stays.
        try {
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

        // The origin is opened when check contains "fasel", or when it has neither "toon" nor "mp"
        // and either has "filemoon" or lacks "gr". Every other non-null check opens uri. The
        // WebView is never attached to a layout.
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

        String d = getIntent().getStringExtra("url_download");

        // Without url_download, the download action falls back to the playback uri.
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

        // With no uri, no player is created. player stays null, and the lifecycle methods log
        // instead of acting.
        if (mediaUrl == null || mediaUrl.isEmpty())
            Toast.makeText(this, "رابط الفيديو غير موجود", Toast.LENGTH_SHORT).show();
        else {

            trackSelector = new VideoTrackSelector(this);
            PlayerBuilder playerBuilder = new PlayerBuilder(this);
            VideoTrackSelector selector = trackSelector;
            // Each setter is guarded by the built flag, and the flag is set before construction.
            // Any later change to this builder therefore throws.
            Checks.checkState(!playerBuilder.built);
            playerBuilder.trackSelectorSupplier = new InstanceSupplier(selector, 0);
            Checks.checkState(!playerBuilder.built);
            // 10000 ms gives 10 s seek steps in both directions.
            playerBuilder.seekBackIncrementMs = 10000L;
            Checks.checkState(!playerBuilder.built);
            playerBuilder.seekForwardIncrementMs = 10000L;
            Checks.checkState(!playerBuilder.built);
            playerBuilder.built = true;
            SimplePlayer simpleExoPlayer = new SimplePlayer(playerBuilder);


            player = simpleExoPlayer;
            playerView.setPlayer(player);

            // Both dimensions must be non-empty. Non-numeric text makes parseInt throw
            // NumberFormatException out of onCreate.
            if (width != null && !width.isEmpty() && height != null && !height.isEmpty()) {

                SimplePlayer simpleExoPlayer2 = player;
                simpleExoPlayer2.verifyThread();
                PlayerImpl playerImpl = simpleExoPlayer2.impl;
                playerImpl.verifyApplicationThread();
                VideoTrackSelector defaultTrackSelector = (VideoTrackSelector) playerImpl.trackSelector;
                SelectionParameters currentParameters;
                // The current parameters are read under the selector's lock.
                synchronized (defaultTrackSelector.lock) {
                    currentParameters = defaultTrackSelector.parameters;
                }
                SelectionParametersBuilder parametersBuilder = new SelectionParametersBuilder(currentParameters);
                int i = Integer.parseInt(width);
                int i2 = Integer.parseInt(height);
                // Min and max are set to the same values, pinning video selection to exactly width
                // x height.
                parametersBuilder.maxVideoWidth = i;
                parametersBuilder.maxVideoHeight = i2;
                parametersBuilder.minVideoWidth = Integer.parseInt(width);
                parametersBuilder.minVideoHeight = Integer.parseInt(height);
                parametersBuilder.minVideoBitrate = Integer.MAX_VALUE;
                parametersBuilder.maxVideoBitrate = Integer.MAX_VALUE;
                SelectionParameters build = new SelectionParameters(parametersBuilder);

                simpleExoPlayer2.verifyThread();
                playerImpl.verifyApplicationThread();
                BaseTrackSelector activeSelector = playerImpl.trackSelector;
                VideoTrackSelector videoSelector = (VideoTrackSelector) activeSelector;
                // Parameters are applied and event 19 is sent only when they differ from the
                // current ones.
                if (!build.equals(videoSelector.getParameters())) {
                    videoSelector.setParameters(build);
                    SelectionParametersBuilder mergedBuilder = new SelectionParametersBuilder(videoSelector.getParameters());
                    mergedBuilder.applyFrom(build);
                    videoSelector.setParameters(new SelectionParameters(mergedBuilder));
                    playerImpl.listeners.sendEvent(19, new PlayerCallbacks(build, 11));
                }
                System.out.println("width : " + width);
                System.out.println("height : " + height);
            }


            String userAgent = getResources().getString(R.string.user_agent);

            HttpSourceFactory dataSourceFactory = new HttpSourceFactory();
            dataSourceFactory.allowCrossProtocolRedirects = true;
            dataSourceFactory.userAgent = userAgent;

            String test = getIntent().getStringExtra("mail");
            String referer = getIntent().getStringExtra("referer");
            String mat = getIntent().getStringExtra("photo");

            // Only one header set is applied. With mail present, referer is sent as a Cookie. With
            // neither mail nor photo, it is sent as Referer. With photo only, it is sent as both
            // Referer and Origin.
            if (referer != null) {
                if (test != null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Cookie", referer);
                    dataSourceFactory.setRequestHeaders(headers);
                    Log.d("referer2", "cookie header set");
                } else if (mat == null) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", referer);
                    dataSourceFactory.setRequestHeaders(headers);
                    Log.d("referer", referer);
                } else {//mat

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Referer", referer);
                    headers.put("Origin", referer);

                    dataSourceFactory.setRequestHeaders(headers);


                    Log.d("referer3", referer);
                }

            }
            Log.d("LINK", mediaUrl);
            String subtitleUrl = getIntent().getStringExtra("subtitle");
            String background = getIntent().getStringExtra("background");
            String subtitleMime;
            // Only a ".srt" suffix selects SubRip. Everything else, including a null URL, is
            // treated as WebVTT.
            if (subtitleUrl != null && subtitleUrl.endsWith(".srt"))
                subtitleMime = "application/x-subrip";
            else
                subtitleMime = "text/vtt";

            // Only a background of "black" (any case) gives an opaque caption background. Absent
            // or other values stay transparent.
            boolean isTransparent = !(background != null && background.equalsIgnoreCase("black"));
            boolean hasSubtitle = subtitleUrl != null && !subtitleUrl.isEmpty();
            MediaSourceBase mediaSource;

            // The type comes from substrings of the whole URL, query included. "m3u8" is checked
            // before "dash", so a URL containing both is treated as HLS.
            if (mediaUrl.contains("m3u8")) {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 1, dataSourceFactory);
            } else if (mediaUrl.contains("dash")) {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 2, dataSourceFactory);
            } else {
                mediaSource = buildMediaSource(mediaUrl, subtitleUrl, subtitleMime, 3, dataSourceFactory);
            }

            if (hasSubtitle) {
                SubtitleView subtitleView = findViewById(R.id.exo_subtitles);
                if (subtitleView != null) {

                    int backgroundColor = isTransparent ? Color.TRANSPARENT : Color.BLACK;
                    CaptionStyle captionStyle = new CaptionStyle(Color.WHITE, backgroundColor, Color.TRANSPARENT, 1, Color.BLACK, Typeface.DEFAULT_BOLD);
                    // 80 px of bottom padding lifts captions above the controls edge.
                    subtitleView.setPadding(0, 0, 0, 80);
                    subtitleView.setStyle(captionStyle);

                    // 23 sp is converted to pixels through the display metrics. At a scaled
                    // density of 2.0 that is 46 px. Without a context, system resources are used.
                    float textSize = 23;
                    int unit = TypedValue.COMPLEX_UNIT_SP;
                    Context context = subtitleView.getContext();
                    Resources resources = (context == null) ? Resources.getSystem() : context.getResources();
                    float fixedSize = TypedValue.applyDimension(unit, textSize, resources.getDisplayMetrics());
                    subtitleView.C = unit;
                    subtitleView.D = fixedSize;
                    subtitleView.c();
                }
            }

            // Replace the current playlist with the single media source
            SimplePlayer exoPlayer = player;
            exoPlayer.verifyThread();
            PlayerImpl playerImpl = exoPlayer.impl;
            playerImpl.verifyApplicationThread();
            List mediaSources = Collections.singletonList(mediaSource);
            playerImpl.verifyApplicationThread();
            playerImpl.verifyApplicationThread();
            playerImpl.getCurrentWindowIndex(playerImpl.playbackInfo);
            playerImpl.getCurrentPosition();
            // Counts this playlist change as an operation the internal player has yet to
            // acknowledge. It is raised before the masked state is published and the list message
            // is posted below.
            playerImpl.pendingOperationAcks++;
            ArrayList holders = playerImpl.mediaSourceHolders;
            // Every existing holder is dropped, so each index in [0, size) leaves the shuffle
            // order. The shuffle order must hold at least size entries, or the array allocation
            // throws NegativeArraySizeException.
            if (!holders.isEmpty()) {
                int size = holders.size();
                // Removing from the end means no element has to shift on any removal.
                for (int i = size - 1; i >= 0; i--) {
                    holders.remove(i);
                }
                ShuffleOrderImpl oldOrder = playerImpl.shuffleOrder;
                int removedCount = size;
                int[] shuffled = oldOrder.shuffled;
                int[] newShuffled = new int[shuffled.length - removedCount];
                int removedSoFar = 0;
                // Removed indices are skipped and later ones slide down by removedCount. Example:
                // shuffled [2, 0, 1, 3] with size 3 keeps only 3, which becomes 0 at target 0,
                // giving [0]. Negative entries are copied unchanged.
                for (int i = 0; i < shuffled.length; i++) {
                    int value = shuffled[i];
                    if (value >= 0 && value < size) {
                        removedSoFar++;
                    } else {
                        int target = i - removedSoFar;
                        if (value >= 0) {
                            value -= removedCount;
                        }
                        newShuffled[target] = value;
                    }
                }
                // The new generator is seeded from the old one, so later shuffles follow the old
                // sequence deterministically.
                long seed = oldOrder.random.nextLong();
                Random random = new Random(seed);
                playerImpl.shuffleOrder = new ShuffleOrderImpl(newShuffled, random);
            }
            ArrayList newHolders = new ArrayList<>();
            for (int i = 0; i < mediaSources.size(); i++) {
                MediaSourceBase source = (MediaSourceBase) mediaSources.get(i);
                boolean useLazyPreparation = playerImpl.useLazyPreparation;
                MediaSourceHolder holder = new MediaSourceHolder(source, useLazyPreparation);
                newHolders.add(holder);
                Object uid = holder.uid;
                MaskingTimeline sourceTimeline = holder.maskingSource.timeline;
                // holders keeps the timeline and uid view that the application side uses to build
                // PlaylistTimeline. newHolders carries the full holders to the internal player.
                holders.add(i, new MediaSourceInfoHolder(sourceTimeline, uid));
            }
            // Extends the shuffle order by one entry per new source, which is one here.
            playerImpl.shuffleOrder = playerImpl.shuffleOrder.cloneAndInsert(newHolders.size());
            PlaylistTimeline timeline = new PlaylistTimeline(holders, playerImpl.shuffleOrder);
            boolean empty = timeline.isEmpty();
            int windowCount = timeline.windowCount;
            if (!empty && -1 >= windowCount) {
                throw new InvalidSeekException();
            }
            int startIndex = timeline.getFirstWindowIndex(playerImpl.shuffleModeEnabled);
            // -9223372036854775807L is Long.MIN_VALUE + 1, ExoPlayer's "time unset" value. The
            // window's default start position is used instead of an explicit one.
            PlaybackInfo maskedInfo = playerImpl.maskTimelineAndPosition(playerImpl.playbackInfo, timeline, playerImpl.getPeriodPositionOrMask(timeline, startIndex, -9223372036854775807L));
            int state = maskedInfo.playbackState;
            // In ExoPlayer's numbering, an idle player (1) stays idle. Otherwise the state becomes
            // buffering (2) when the start window exists, and ended (4) when the timeline is empty
            // or the index is out of range.
            if (startIndex != -1 && state != 1) {
                if (!timeline.isEmpty() && startIndex < windowCount) {
                    state = 2;
                } else {
                    state = 4;
                }
            }
            PlaybackInfo newInfo = maskedInfo.copyWithPlaybackState(state);
            long startPositionUs = PlatformUtil.msToUs(-9223372036854775807L);
            ShuffleOrderImpl shuffleOrder = playerImpl.shuffleOrder;
            // Message 17 hands the new list to the internal player thread. Until that thread
            // processes it, the state set on the next line is only a mask.
            playerImpl.internalPlayer.handler.obtainMessage(17, new MediaSourceListUpdate(newHolders, shuffleOrder, startIndex, startPositionUs)).sendToTarget();
            // The discontinuity flag is true only when the period uid changes and the previous
            // timeline was not empty.
            playerImpl.updatePlaybackInfo(newInfo, 0, 1,
                    !playerImpl.playbackInfo.periodId.periodUid.equals(newInfo.periodId.periodUid) && !playerImpl.playbackInfo.timeline.isEmpty(),
                    4, playerImpl.getCurrentPositionUs(newInfo), -1, false);
            // prepare runs after the source list is in place, and playback starts as soon as it is
            // ready.
            player.prepare();
            player.setPlayWhenReady(true);
            player.addListener(new PlayerEventListener(this));

        }
        if (showLink != null && showLink.contains("show")) {

        }

        // decorView is assigned here, so onWindowFocusChanged relies on onCreate having finished.
        decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
        lockButton = findViewById(R.id.lock);
        sourcesButton = findViewById(R.id.sources_btt);
        rootLayout = findViewById(R.id.root);

        lockButton.setOnClickListener(new PlayerClickListener(this, 2));
        sourcesButton.setOnClickListener(new PlayerClickListener(this, 3));
        resizeButton = findViewById(R.id.resize_player);
        resizeButton.setOnClickListener(resizeListener);

        titleView = findViewById(R.id.video_title);
        episodeView = findViewById(R.id.videoEpisode);

        titleView.setText(videoName);
        episodeView.setText(episodeCount);

        backButton = findViewById(R.id.back);
        downloadButton.setOnClickListener(new androidx.appcompat.widget.c_2(this, 21, Intent_referer));

        backButton.setOnClickListener(new PlayerClickListener(this, 4));
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (player != null) {

            player.verifyThread();

            // Release the player and everything it holds
            PlayerImpl playerImpl = player.impl;
            StringBuilder releaseMessage = new StringBuilder("Release ");
            releaseMessage.append(Integer.toHexString(System.identityHashCode(playerImpl)));
            releaseMessage.append(" [ExoPlayerLib/2.19.1] [");
            releaseMessage.append(PlatformUtil.deviceInfo);
            releaseMessage.append("] [");
            HashSet hashSet = LibraryInfo.registeredModules;
            String str;
            // The modules string is read under the LibraryInfo class lock.
            synchronized (LibraryInfo.class) {
                str = LibraryInfo.registeredModulesString;
            }
            PlayerLog.e("ExoPlayerImpl", releaseMessage.append(str).append("]").toString());
            playerImpl.verifyApplicationThread();
            // The session-id AudioTrack is only released below API 21.
            if (PlatformUtil.sdkInt < 21) {
                AudioTrack audioTrack = playerImpl.keepSessionIdAudioTrack;
                if (audioTrack != null) {
                    audioTrack.release();
                    playerImpl.keepSessionIdAudioTrack = null;
                }
            }
            playerImpl.audioBecomingNoisyManager.setEnabled(false);
            playerImpl.wakeLockManager.setStayAwake(false);
            playerImpl.wifiLockManager.setStayAwake(false);
            FocusManager focusManager = playerImpl.focusManager;
            focusManager.listener = null;
            focusManager.abandonFocus();
            if (!playerImpl.internalPlayer.release()) {
                playerImpl.listeners.sendEvent(10, new PlayerEvents(21));
            }
            playerImpl.listeners.release();
            // Drops queued callbacks so nothing runs against the released player.
            playerImpl.handlerWrapper.handler.removeCallbacksAndMessages(null);
            BandwidthMeterBase bandwidthMeter = playerImpl.bandwidthMeter;
            AnalyticsSink analyticsSink = playerImpl.analyticsCollector;
            ((BandwidthMeterImpl) bandwidthMeter).eventListeners.remove(analyticsSink);
            PlaybackInfo playbackInfo = playerImpl.playbackInfo;
            // Order matters here. The state is woken, set to idle (1), and the loading period
            // reset. Then the buffered position collapses to the current position and the total
            // buffered duration to 0.
            if (playbackInfo.sleeping) {
                playerImpl.playbackInfo = playbackInfo.copyAwake();
            }
            PlaybackInfo stoppedInfo = playerImpl.playbackInfo.copyWithPlaybackState(1);
            playerImpl.playbackInfo = stoppedInfo;
            PlaybackInfo resetInfo = stoppedInfo.copyWithLoadingPeriod(stoppedInfo.periodId);
            playerImpl.playbackInfo = resetInfo;
            resetInfo.bufferedPositionUs = resetInfo.positionUs;
            playerImpl.playbackInfo.totalBufferedDurationUs = 0L;
            AnalyticsCollectorImpl analyticsCollector = (AnalyticsCollectorImpl) playerImpl.analyticsCollector;
            HandlerWrapperImpl analyticsHandler = analyticsCollector.handler;
            Checks.checkNotNull(analyticsHandler);
            analyticsHandler.post(new androidx.activity.d_2(analyticsCollector, 12));
            playerImpl.trackSelector.release();
            playerImpl.removeSurfaceCallbacks();
            // Only a surface the player created itself is released. Surfaces supplied by the view
            // are left alone.
            Surface surface = playerImpl.ownedSurface;
            if (surface != null) {
                surface.release();
                playerImpl.ownedSurface = null;
            }
            playerImpl.currentCues = Cues.EMPTY;


        }
        // The activity's own handler is cleared even when no player was created.
        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public final void onStart() {
        super.onStart();
        // The position is stored per saveKey, and 0 is used when nothing has been saved yet. The
        // "isPlaying" key is shared by every saveKey.
        if (saveKey != null && !saveKey.isEmpty()) {
            SharedPreferences sharedPreferences = getSharedPreferences("ExoPlayerState", Context.MODE_PRIVATE);
            long playbackPosition = sharedPreferences.getLong(saveKey, 0);
            boolean isPlaying = sharedPreferences.getBoolean("isPlaying", false);
            if (player != null) {
                player.seekTo(player.getCurrentMediaItemIndex(), 5, playbackPosition, false);
                player.setPlayWhenReady(isPlaying);
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onStop");
        }

        // The position is saved only when a player exists and saveKey is non-empty. apply writes
        // asynchronously.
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

        // onRestart is followed by onResume, which sets playWhenReady again.
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        } else {
            Log.e("ExoPlayer", "simpleExoPlayer is null in onRestart");
        }

    }

    public final int[] trackTypes = {2};

    public final void openInWebView(String link) {
        WebView webView = new WebView(this);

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
            // Focus changes can clear these flags, so they are re-applied every time focus
            // returns. Sticky immersive mode lets the bars reappear only briefly after a swipe.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }

}
