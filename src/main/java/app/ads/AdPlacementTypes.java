/*
 * Maps each ad placement name to its ad format (interstitial, rewarded, native or banner) in a
 * static initializer, and sets TYPE_UNKNOWN to 0. The keys are the placement names, and each value
 * is one of the four format strings.
 */
package app.ads;

import kotlin.collections.builders.MapBuilder;

public abstract class AdPlacementTypes {
    public static final int TYPE_UNKNOWN;

    static{
        TYPE_UNKNOWN = 0;
        MapBuilder _builder = new MapBuilder();
        // Click and player placements, including every preroll and midroll slot, map to
        // interstitial.
        _builder.put("content_poster_click_interstitial", "interstitial");
        _builder.put("play_button_interstitial", "interstitial");
        _builder.put("movie_play_click_interstitial", "interstitial");
        _builder.put("episode_play_click_interstitial", "interstitial");
        _builder.put("player_preroll", "interstitial");
        _builder.put("player_midroll", "interstitial");
        _builder.put("trailer_preroll", "interstitial");
        _builder.put("trailer_midroll", "interstitial");
        _builder.put("reels_all", "interstitial");
        _builder.put("reels_player_midroll", "interstitial");
        // Only the download gate and the points placement use the rewarded format.
        _builder.put("download_gate", "rewarded");
        _builder.put("points_rewarded", "rewarded");
        // Detail, home, category, list, grid and infeed placements all map to native.
        _builder.put("details_after_story", "native");
        _builder.put("details_top", "native");
        _builder.put("under_poster_native", "native");
        _builder.put("content_detail_native", "native");
        _builder.put("watch_under_video_native", "native");
        _builder.put("home_after_slider", "native");
        _builder.put("home_between_sections", "native");
        _builder.put("home_inline", "native");
        _builder.put("category_inline", "native");
        _builder.put("movies_list_native", "native");
        _builder.put("series_list_native", "native");
        _builder.put("tv_list_native", "native");
        _builder.put("radio_list_native", "native");
        _builder.put("grid_native", "native");
        _builder.put("reels_infeed", "native");
        // One more interstitial follows the native entries, and the radio page is the only
        // placement that maps to banner.
        _builder.put("between_episodes_interstitial", "interstitial");
        _builder.put("radio_page_banner", "banner");
        _builder.build();

    }

}
