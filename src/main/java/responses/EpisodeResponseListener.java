package responses;

import android.os.Bundle;

import com.android.volley.Response;

import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;

import hc.SiteDispatch;
import hc.SiteScreens;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of a season's episodes on Episeod_Activity_PO: a JSON object whose "episodes" list
 * holds each episode's title and up to six server pages (video, video1 ... video5), and whose
 * "next" says whether another page follows (then it is asked for). Page 1 replaces the episodes
 * listed before (another season was picked). An answer that can't be read shows the retry row.
 */
public final class EpisodeResponseListener implements Response.Listener<String> {
    public static final String[] VIDEOS = {"video", "video1", "video2", "video3", "video4", "video5"};

    /** An episode with the server pages the server screen reads (as its extras). */
    public static final class Episode extends hc.EpisodeItem {
        public final Bundle videos;

        public Episode(String title, String url, String name, String image, String detailUrl, Bundle videos) {
            super(title, url, name, image, detailUrl, image);
            this.videos = videos;
        }
    }

    public final int page;
    public final Episeod_Activity_PO activity;
    public final String thumbnail;
    public final String playlistId;

    public EpisodeResponseListener(int page, Episeod_Activity_PO activity, String thumbnail, String playlistId) {
        this.page = page;
        this.activity = activity;
        this.thumbnail = thumbnail;
        this.playlistId = playlistId;
    }

    @Override
    public void onResponse(String response) {
        Episeod_Activity_PO a = activity;
        try {
            JSONObject json = new JSONObject(response);
            JSONArray list = json.getJSONArray("episodes");
            if (page == 1) {
                a.episodes.clear();
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject e = list.getJSONObject(i);
                Bundle videos = new Bundle();
                for (String key : VIDEOS) {
                    if (e.has(key)) {
                        videos.putString(key, e.getString(key));
                    }
                }
                a.episodes.add(new Episode(e.optString("title"), videos.getString("video"), a.title, thumbnail, a.detailUrl, videos));
            }
            a.episodeAdapter = SiteScreens.showEpisodes(a, a.episodeList, a.layoutManager, a.episodes);
            if (json.optBoolean("next") && list.length() > 0) {
                a.fetchEpisodePage(a, page + 1, playlistId, thumbnail);
            }
        } catch (JSONException e) {
            SiteDispatch.onFailure(a);
        }
    }
}
