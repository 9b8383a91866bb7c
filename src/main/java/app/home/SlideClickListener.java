/*
 * Click listener that forwards a captured Slide to the HomeAdapter's onSlide callback.
 */
package app.home;

import android.view.View;

import com.garvenix.orgs.data.model.Slide;

public final class SlideClickListener implements View.OnClickListener {

    public final int kind;

    public final HomeAdapter adapter;

    public final Slide slide;

    public SlideClickListener(HomeAdapter homeAdapter, Slide slide, int i4) {
        this.kind = i4;
        this.adapter = homeAdapter;
        this.slide = slide;
    }

    @Override
    public final void onClick(View view) {
        // Both branches make the same call, so kind does not change what a click does.
        // onSlide is read at click time, not at construction.
        switch (this.kind) {
            case 0:
                this.adapter.getOnSlide().invoke(this.slide);
                break;
            default:
                this.adapter.getOnSlide().invoke(this.slide);
                break;
        }
    }
}
