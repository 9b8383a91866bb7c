/*
 * Click listener that hands a captured Slide to the listener stored on a MultiTypeAdapter.
 */
package app.home;

import android.view.View;

import app.account.MultiTypeAdapter;
import com.garvenix.orgs.data.model.Slide;

public final class PosterClickListener implements View.OnClickListener {

    public final int kind;

    public final MultiTypeAdapter adapter;

    public final Slide slide;

    public PosterClickListener(MultiTypeAdapter multiTypeAdapter, Slide slide, int i4) {
        this.kind = i4;
        this.adapter = multiTypeAdapter;
        this.slide = slide;
    }

    @Override
    public final void onClick(View view) {
        // Every kind, whether 0, 1 or any other, takes the same path. The listener is cast to
        // ItemClickAction at click time, so a listener of another type throws ClassCastException
        // on the first click.
        switch (this.kind) {
            case 0:
                ((ItemClickAction) this.adapter.listener).invoke(this.slide);
                return;
            case 1:
                ((ItemClickAction) this.adapter.listener).invoke(this.slide);
                return;
            default:
                ((ItemClickAction) this.adapter.listener).invoke(this.slide);
                return;
        }
    }
}
