package hb;

import android.view.View;

import androidx.annotation.NonNull;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;

import hc.SitePages;
import hc.SiteScreens;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Answers of the site list requests. 11: List_Activity_BN's category page, whose cards fill the
 * grid; a failed request shows the retry row.
 */
public final class ResultListener implements Callback {
    public final Object owner;
    public final int type;

    public ResultListener(Object owner, int type) {
        this.owner = owner;
        this.type = type;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        List_Activity_BN activity = (List_Activity_BN) owner;
        activity.runOnUiThread(() -> {
            activity.progressAnimationView.setVisibility(View.GONE);
            SiteScreens.showRetry(activity, R.id.linear_check_list, R.id.retry_button_list);
        });
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            onFailure(call, new IOException("HTTP " + response.code()));
            return;
        }
        List_Activity_BN activity = (List_Activity_BN) owner;
        List cards = SitePages.cards(response.body().string(), call.request().url().toString());
        activity.runOnUiThread(() -> {
            activity.adapter = SiteScreens.showCards(activity, activity.recyclerView, activity.manager, activity.items, cards, activity.murl);
        });
    }
}
