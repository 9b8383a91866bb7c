package errors;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import hc.SiteDispatch;

/** A failed Volley request of a site screen (Episeod_Activity_PO: kind 7): the screen's retry row shows. */
public final class ErrorListener implements Response.ErrorListener {
    public final Activity activity;
    public final int kind;

    public ErrorListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        SiteDispatch.onFailure(activity);
    }
}
