/*
 * Click listener for HomeAdapter2 that passes a captured HomeSection to one of two adapter
 * callbacks, chosen by kind.
 */
package app.home;

import android.view.View;

import com.garvenix.orgs.data.model.HomeSection;

public final class SectionClickListener implements View.OnClickListener {

    public final int kind;

    public final HomeAdapter2 adapter;

    public final HomeSection section;

    public SectionClickListener(HomeAdapter2 homeAdapter2, HomeSection homeSection, int i4) {
        this.kind = i4;
        this.adapter = homeAdapter2;
        this.section = homeSection;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 goes to buttonStyleCallback and every other value goes to actorCallback, so any
        // nonzero kind acts like 1.
        switch (this.kind) {
            case 0:
                this.adapter.buttonStyleCallback.invoke(this.section);
                break;
            default:
                this.adapter.actorCallback.invoke(this.section);
                break;
        }
    }
}
