/*
 * Routes a view click to one of HomeSectionAdapter's poster callbacks, passing the poster captured
 * at construction; kind picks which callback receives it.
 */
package app.home.adapter;

import android.view.View;

import com.garvenix.orgs.data.model.Poster;

/**
 * Click callback for poster cards; [kind] selects which owner callback receives the poster.
 */
public final class PosterClickListener implements View.OnClickListener {
    public final int kind;
    public final HomeSectionAdapter owner;
    public final Poster poster;

    public PosterClickListener(HomeSectionAdapter owner, Poster poster, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.poster = poster;
    }

    @Override
    public final void onClick(View v) {
        // Only kind 2 changes the outcome, sending the poster to cellCallback; 0, 1 and any other
        // value all call topPostersCallback, so kind 5, for example, still reaches
        // topPostersCallback.
        switch (kind) {
            case 0:
                owner.topPostersCallback.invoke(poster);
                return;
            case 1:
                owner.topPostersCallback.invoke(poster);
                return;
            case 2:
                owner.cellCallback.invoke(poster);
                return;
            default:
                owner.topPostersCallback.invoke(poster);
                return;
        }
    }
}
