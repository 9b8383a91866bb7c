package episodes;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;

import java.util.HashMap;
import java.util.Map;

/**
 * One page of a season's episodes on Episeod_Activity_PO: posted with the season's playlist id
 * (form field playlist_id) and, when the screen has one, its auth_po key as Authorization.
 */
public final class EpisodesRequest extends StringRequest {
    public final Episeod_Activity_PO activity;
    public final String playlistId;

    public EpisodesRequest(Episeod_Activity_PO activity, String url, Response.Listener<String> listener,
                           Response.ErrorListener errorListener, String playlistId) {
        super(Request.Method.POST, url, listener, errorListener);
        this.activity = activity;
        this.playlistId = playlistId;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        if (playlistId != null) {
            params.put("playlist_id", playlistId);
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (activity.authPo != null) {
            headers.put("Authorization", activity.authPo);
        }
        return headers;
    }
}
