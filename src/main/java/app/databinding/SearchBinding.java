/*
 * Views of the search screen (activity_search), in the order SearchActivity.onCreate finds them:
 * back, clear and voice buttons, the query field, the two language buttons, the search button, the
 * result list, the voice overlay's three rings, label, cancel button, trending chips, done button,
 * the overlay itself, its status line and the nine level bars.
 */
package app.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

public final class SearchBinding {
    public final FrameLayout root;
    public final ImageView btnBack;
    public final ImageView btnClear;
    public final ImageView btnVoice;
    public final EditText searchInput;
    public final TextView btnLangAr;
    public final TextView btnLangEn;
    public final ImageView btnSearch;
    public final FocusSafeRecyclerView rootRecycler;
    public final View voiceRing1;
    public final View voiceRing2;
    public final View voiceRing3;
    public final TextView voiceLabel;
    public final ImageView btnVoiceCancel;
    public final LinearLayout trendingChips;
    public final TextView btnVoiceDone;
    public final LinearLayout voiceOverlay;
    public final TextView voiceStatus;
    public final View voiceBar1;
    public final View voiceBar2;
    public final View voiceBar3;
    public final View voiceBar4;
    public final View voiceBar5;
    public final View voiceBar6;
    public final View voiceBar7;
    public final View voiceBar8;
    public final View voiceBar9;

    public SearchBinding(FrameLayout root, ImageView btnBack, ImageView btnClear, ImageView btnVoice,
            EditText searchInput, TextView btnLangAr, TextView btnLangEn, ImageView btnSearch,
            FocusSafeRecyclerView rootRecycler, View voiceRing1, View voiceRing2, View voiceRing3,
            TextView voiceLabel, ImageView btnVoiceCancel, LinearLayout trendingChips,
            TextView btnVoiceDone, LinearLayout voiceOverlay, TextView voiceStatus, View voiceBar1,
            View voiceBar2, View voiceBar3, View voiceBar4, View voiceBar5, View voiceBar6,
            View voiceBar7, View voiceBar8, View voiceBar9) {
        this.root = root;
        this.btnBack = btnBack;
        this.btnClear = btnClear;
        this.btnVoice = btnVoice;
        this.searchInput = searchInput;
        this.btnLangAr = btnLangAr;
        this.btnLangEn = btnLangEn;
        this.btnSearch = btnSearch;
        this.rootRecycler = rootRecycler;
        this.voiceRing1 = voiceRing1;
        this.voiceRing2 = voiceRing2;
        this.voiceRing3 = voiceRing3;
        this.voiceLabel = voiceLabel;
        this.btnVoiceCancel = btnVoiceCancel;
        this.trendingChips = trendingChips;
        this.btnVoiceDone = btnVoiceDone;
        this.voiceOverlay = voiceOverlay;
        this.voiceStatus = voiceStatus;
        this.voiceBar1 = voiceBar1;
        this.voiceBar2 = voiceBar2;
        this.voiceBar3 = voiceBar3;
        this.voiceBar4 = voiceBar4;
        this.voiceBar5 = voiceBar5;
        this.voiceBar6 = voiceBar6;
        this.voiceBar7 = voiceBar7;
        this.voiceBar8 = voiceBar8;
        this.voiceBar9 = voiceBar9;
    }

    /** The clear button under the name the search text watcher reads. */
    public ImageView getClearButton() {
        return btnClear;
    }
}
