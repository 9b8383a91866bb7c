/*
 * Packs twenty per-server texts into one array when built, then on run walks the activity's twenty
 * server rows in that same order, so index i of both arrays names the same server.
 */
package listeners;

import android.view.View;
import android.widget.LinearLayout;

import com.garvenix.orgss.Server_MO.Activity.MainActivity;

/**
 * Applies the server list to the server sheet on the UI thread: a server's row is shown when the
 * list holds a text for it and hidden when that text is empty.
 */
public class ServerListRunnable implements Runnable {
    public final MainActivity activity;
    public final String[] servers;

    public ServerListRunnable(MainActivity activity, String timeMovies, String topCinema, String coolCima, String dramasLayer, String garvenix, String weyak, String dramaWorld, String fasel, String eisk, String movieWitcher, String animeHq, String appsAnime, String aflaam, String wecima, String anime3rb, String movizhome, String ifushaar, String animeSlayer, String animeWitcher, String arabicToons) {
        this.activity = activity;
        // This order must match the rows array in run; adding or moving a server in only one of
        // the two shows or hides the wrong row.
        this.servers = new String[]{timeMovies, topCinema, coolCima, dramasLayer, garvenix, weyak, dramaWorld, fasel, eisk, movieWitcher, animeHq, appsAnime, aflaam, wecima, anime3rb, movizhome, ifushaar, animeSlayer, animeWitcher, arabicToons};
    }

    @Override
    public void run() {
        LinearLayout[] rows = {activity.timeMoviesLayout, activity.topCinemaLayout, activity.coolCimaLayout, activity.dramasLayerLayout, activity.garvenixLayout, activity.weyakLayout, activity.dramaWorldLayout, activity.faselLayout, activity.eiskLayout, activity.movieWitcherLayout, activity.animeHqLayout, activity.appsAnimeLayout, activity.aflaamLayout, activity.wecimaLayout, activity.anime3rbLayout, activity.movizhomeLayout, activity.ifushaarLayout, activity.animeSlayerLayout, activity.animeWitcherLayout, activity.arabicToonsLayout};
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                // A null text counts as empty and hides the row too; GONE also frees the row's
                // space in the sheet, and a null row is skipped rather than dereferenced.
                rows[i].setVisibility(servers[i] == null || servers[i].isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }
}
