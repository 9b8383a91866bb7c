/*
 * Deferred action that, when invoked, builds a new DownloadSheetController and opens its server
 * picker. The controller is built from the captured activity, poster, list, episode, index,
 * position and callbacks. Each call creates a fresh controller, so no state carries over between
 * invocations. The action always returns Unit.
 */
package app.download2;

import com.garvenix.orgs.data.model.Episode;
import com.garvenix.orgs.data.model.Poster;

import java.util.ArrayList;

import app.detail.DetailCallbacks;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.appcompat.app.AppCompatActivity;

public final class StartAction implements Function0<Object> {
    public final AppCompatActivity activity;
    public final ArrayList list;
    public final Episode episode;
    public final int index;
    public final int position;
    public final Poster poster;
    public final DetailCallbacks listener;

    public StartAction(AppCompatActivity activityBase, Poster poster, ArrayList arrayList, Episode episode, int index, int position, DetailCallbacks detailCallbacks) {
        this.activity = activityBase;
        this.poster = poster;
        this.list = arrayList;
        this.episode = episode;
        this.index = index;
        this.position = position;
        this.listener = detailCallbacks;
    }

    @Override
    public final Object invoke() {
        // index and position are passed through unchanged in the same order the action received
        // them.
        DownloadSheetController controller = new DownloadSheetController(this.activity, this.poster, this.list, this.episode, this.index, this.position, (kotlin.jvm.functions.Function1) this.listener);
        controller.showServerPicker();
        return Unit.INSTANCE;
    }
}
