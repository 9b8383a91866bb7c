/*
 * Binds the views of a live player screen. bind looks up twenty-one children by id one at a time
 * and stops at the first null, throwing a NullPointerException that names it. When all are
 * present, it casts the root to LivePlayerFrame and passes everything to the constructor. Fields
 * are final and keep their exact widget types, apart from overlayView, so the PlayerView and the
 * loading view can be used without casts.
 */
package app.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.garvenix.orgs.ui.channel.LivePlayerFrame;
import com.garvenix.orgs.ui.player.PlaybackLoadingView;
import com.garvenix.orgs.R;

public final class LivePlayerBinding {
    /**
     * The root view itself rather than a child. bind casts it only after the first eighteen
     * lookups succeed.
     */
    public final LivePlayerFrame frame;

    /**
     * The nine ImageView controls from backButton to nextButton are looked up first, in this
     * order.
     */
    public final ImageView backButton;

    public final ImageView favoriteButton;

    public final ImageView castButton;

    public final ImageView qualityButton;

    public final ImageView subtitleButton;

    public final ImageView audioButton;

    public final ImageView fullscreenButton;

    public final ImageView lockButton;

    public final ImageView nextButton;

    /**
     * titleText, timeText, durationText, liveLabel and statusText all share the TextView type, so
     * mixing them up is not caught by the compiler.
     */
    public final TextView titleText;

    public final LinearLayout topControls;

    public final LinearLayout bottomControls;

    public final TextView timeText;

    public final LinearLayout seekRow;

    public final TextView durationText;

    public final TextView liveLabel;

    public final LinearLayout sideControls;

    public final TextView statusText;

    public final PlaybackLoadingView loadingView;

    /**
     * The only field kept as a plain View; bind stores its lookup result without a cast, so any
     * view class is accepted.
     */
    public final View overlayView;

    /**
     * The last child looked up; every earlier lookup must have succeeded before this one runs.
     */
    public final PlayerView playerView;

    /**
     * Stores each argument unchanged. Ten ImageView parameters and five TextView parameters are
     * positional, so a swapped pair compiles and binds the wrong control.
     */
    public LivePlayerBinding(LivePlayerFrame frame, ImageView backButton, ImageView favoriteButton,
            ImageView castButton, ImageView qualityButton, ImageView subtitleButton, ImageView audioButton,
            ImageView fullscreenButton, ImageView lockButton, ImageView nextButton, TextView titleText,
            LinearLayout topControls, LinearLayout bottomControls, TextView timeText, LinearLayout seekRow,
            TextView durationText, TextView liveLabel, LinearLayout sideControls, TextView statusText,
            PlaybackLoadingView loadingView, View overlayView, PlayerView playerView) {
        this.frame = frame;
        this.backButton = backButton;
        this.favoriteButton = favoriteButton;
        this.castButton = castButton;
        this.qualityButton = qualityButton;
        this.subtitleButton = subtitleButton;
        this.audioButton = audioButton;
        this.fullscreenButton = fullscreenButton;
        this.lockButton = lockButton;
        this.nextButton = nextButton;
        this.titleText = titleText;
        this.topControls = topControls;
        this.bottomControls = bottomControls;
        this.timeText = timeText;
        this.seekRow = seekRow;
        this.durationText = durationText;
        this.liveLabel = liveLabel;
        this.sideControls = sideControls;
        this.statusText = statusText;
        this.loadingView = loadingView;
        this.overlayView = overlayView;
        this.playerView = playerView;
    }

    // Looks up every required child; the first one missing is reported by its resource name.
    public static LivePlayerBinding bind(View view) {
        // missingId always holds the id of the lookup in progress. The ids rise but are not
        // contiguous (2131362067 is followed by 2131362071), so each one must be copied exactly
        // when a child is added or moved.
        int missingId = 2131362067;
        // The result is cast to ImageView; a non-null object of another class throws
        // ClassCastException here rather than the missing-view error.
        ImageView backButton = view.findViewById(R.id.back_button_2);
        // Only a non-null result goes deeper; a null skips all later lookups and falls through to
        // the throw at the end.
        if (backButton != null) {
            missingId = 2131362071;
            ImageView favoriteButton = view.findViewById(R.id.favorite_button);
            if (favoriteButton != null) {
                missingId = 2131362075;
                ImageView castButton = view.findViewById(R.id.cast_button_2);
                if (castButton != null) {
                    missingId = 2131362090;
                    ImageView qualityButton = view.findViewById(R.id.quality_button);
                    if (qualityButton != null) {
                        missingId = 2131362098;
                        ImageView subtitleButton = view.findViewById(R.id.subtitle_button);
                        if (subtitleButton != null) {
                            missingId = 2131362099;
                            ImageView audioButton = view.findViewById(R.id.audio_button);
                            if (audioButton != null) {
                                missingId = 2131362129;
                                ImageView fullscreenButton = view.findViewById(R.id.fullscreen_button_2);
                                if (fullscreenButton != null) {
                                    missingId = 2131362130;
                                    ImageView lockButton = view.findViewById(R.id.lock_button);
                                    if (lockButton != null) {
                                        missingId = 2131362141;
                                        ImageView nextButton = view.findViewById(R.id.next_button_2);
                                        if (nextButton != null) {
                                            // The ids jump from 2131362141 to 2131362711 between
                                            // the ImageView group and the text and layout group,
                                            // so order is set by the nesting, not by any id
                                            // arithmetic.
                                            missingId = 2131362711;
                                            TextView titleText = view.findViewById(R.id.title_text);
                                            if (titleText != null) {
                                                missingId = 2131362996;
                                                LinearLayout topControls = view.findViewById(R.id.top_controls);
                                                if (topControls != null) {
                                                    missingId = 2131362997;
                                                    LinearLayout bottomControls = view.findViewById(R.id.bottom_controls);
                                                    if (bottomControls != null) {
                                                        missingId = 2131363002;
                                                        TextView timeText = view.findViewById(R.id.time_text);
                                                        if (timeText != null) {
                                                            missingId = 2131363003;
                                                            LinearLayout seekRow = view.findViewById(R.id.seek_row);
                                                            if (seekRow != null) {
                                                                missingId = 2131363439;
                                                                TextView durationText = view.findViewById(R.id.duration_text_2);
                                                                if (durationText != null) {
                                                                    missingId = 2131363440;
                                                                    TextView liveLabel = view.findViewById(R.id.live_label);
                                                                    if (liveLabel != null) {
                                                                        missingId = 2131363525;
                                                                        LinearLayout sideControls = view.findViewById(R.id.side_controls);
                                                                        if (sideControls != null) {
                                                                            missingId = 2131363526;
                                                                            TextView statusText = view.findViewById(R.id.status_text_2);
                                                                            if (statusText != null) {
                                                                                // The root cast happens only here. A root of the
                                                                                // wrong class with an earlier child missing gets the
                                                                                // missing-view NullPointerException, while one with
                                                                                // all eighteen earlier children found gets
                                                                                // ClassCastException at this line.
                                                                                LivePlayerFrame frame = (LivePlayerFrame) view;
                                                                                // The cast leaves missingId unchanged, so it is set
                                                                                // here for the next lookup.
                                                                                missingId = 2131363528;
                                                                                PlaybackLoadingView loadingView = view.findViewById(R.id.loading_view);
                                                                                if (loadingView != null) {
                                                                                    missingId = 2131363529;
                                                                                    // No cast is applied, which is why overlayView stays
                                                                                    // typed as View.
                                                                                    View overlayView = view.findViewById(R.id.overlay_view_2);
                                                                                    if (overlayView != null) {
                                                                                        missingId = 2131363530;
                                                                                        // Cast to the media3 PlayerView; another class under
                                                                                        // this id throws ClassCastException.
                                                                                        PlayerView playerView = view.findViewById(R.id.player_view_4);
                                                                                        if (playerView != null) {
                                                                                            // Reached only when all twenty-one lookups returned
                                                                                            // non-null and the root cast succeeded.
                                                                                            return new LivePlayerBinding(frame, backButton,
                                                                                                    favoriteButton, castButton, qualityButton,
                                                                                                    subtitleButton, audioButton, fullscreenButton,
                                                                                                    lockButton, nextButton, titleText, topControls,
                                                                                                    bottomControls, timeText, seekRow, durationText,
                                                                                                    liveLabel, sideControls, statusText, loadingView,
                                                                                                    overlayView, playerView);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs only on the failure path. For example, if lockButton's lookup is null, missingId is
        // 2131362130 and its resource name is fetched. An id with no resource entry makes
        // getResourceName throw Resources.NotFoundException instead.
        String resourceName = view.getResources().getResourceName(missingId);
        // The message is the fixed prefix plus the full resource name, matching the
        // DetailScreenBinding error so both bindings fail the same way.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
