package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.Splach_Screen;

import fc.EpisodeAdapter;
import fc.GridSpanHandler;
import fc.ServerAdapter;

import fragments.ServerFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import listeners.ServerClickListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Walks a site's screens as a user does: the first card of the category list opens the info
 * screen, its episodes button the episode list, the first episode the server list, and the first
 * server the player (given two screens, the walk ends at the episodes button). Each screen is
 * started with the intent the screen before it starts; the intent handed to the player is returned.
 */
final class SiteFlow {
    private SiteFlow() {
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static int count(Activity a, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static Intent walk(Class<? extends Activity>[] screens, Intent list) throws Exception {
        Activity a = Robolectric.buildActivity(screens[0], list).setup().get();
        Activity lister = a;
        await(() -> count(lister, R.id.recyclerView) > 0);
        GridSpanHandler cards = (GridSpanHandler) ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter();
        cards.open(cards.items.get(0));

        a = Robolectric.buildActivity(screens[1], shadowOf(a).getNextStartedActivity()).setup().get();
        Activity info = a;
        await(() -> "A cat chases a mouse.".contentEquals(((TextView) info.findViewById(R.id.story)).getText()));
        info.findViewById(R.id.eps_btn).performClick();
        // The back picture, shown with the title, closes the info screen (its layout names back_info).
        assertTrue(info.findViewById(R.id.backImg).isShown());
        info.findViewById(R.id.backImg).performClick();
        assertTrue(info.isFinishing());
        if (screens.length == 2) {
            return shadowOf(a).getNextStartedActivity();
        }

        a = Robolectric.buildActivity(screens[2], shadowOf(a).getNextStartedActivity()).setup().get();
        Activity eps = a;
        await(() -> count(eps, R.id.recyclerView_eps) > 0);
        EpisodeAdapter episodes = (EpisodeAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView_eps)).getAdapter();
        episodes.open(episodes.items.get(0));

        a = Robolectric.buildActivity(screens[3], shadowOf(a).getNextStartedActivity()).setup().get();
        Activity servers = a;
        // The system announces the network to the screens that wait for it.
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        await(() -> count(servers, R.id.recyclerView_video) > 0);
        ServerAdapter adapter = (ServerAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView_video)).getAdapter();
        adapter.play(adapter.items.get(0));
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(ServerAdapter.PLAYER, play.getComponent().getClassName());
        return play;
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the app from its launcher on a later launch, with the remote texts served from root
     * (by the RemoteFiles stand-in that serves it): the update text "ok", the server list and the
     * settings (config.json). Returns the main screen the splash opens, once it holds both.
     */
    static MainActivity launch(Path root, JSONObject servers, JSONObject settings) throws Exception {
        write(root.resolve("updates.example/app/update_direct.txt"), "ok");
        write(root.resolve("servers.json"), servers.toString());
        write(root.resolve("config.json"), settings.toString());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("star", Context.MODE_PRIVATE).edit().putString("con", "1").commit();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Splach_Screen splash = Robolectric.buildActivity(Splach_Screen.class, launcher).setup().get();
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        await(() -> app.timeTracker != null && app.sessionHelper != null);
        return main;
    }

    /** Picks a server by its name in the server sheet: the body that shows it. */
    static ServerFragment pick(MainActivity main, int serverName) {
        main.homeApiFab.performClick();
        ((ServerClickListener) shadowOf(main.homeApiFab).getOnClickListener()).sheet.findViewById(serverName).performClick();
        return (ServerFragment) main.getSupportFragmentManager().findFragmentById(R.id.body_container);
    }

    /** Picks a server and opens its body's first section: the list screen's intent. */
    static Intent openSection(MainActivity main, int serverName) {
        pick(main, serverName).sections.getChildAt(0).performClick();
        return shadowOf(main).getNextStartedActivity();
    }
}
