package ic;

import android.view.View;

import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;

/** Clicks on BO's episode screen: 0 the back arrow closes it; 1 retry builds the screen again. */
public final class ClickHandler implements View.OnClickListener {
    public final Episeod_Activity_BO owner;
    public final int type;

    public ClickHandler(Episeod_Activity_BO owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        if (type == 0) {
            owner.finish();
        } else {
            owner.recreate();
        }
    }
}
