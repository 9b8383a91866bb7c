/*
 * Runs the app's site screens end to end under Robolectric, with Conscrypt turned off. Most tests
 * start a SiteServer on a resource folder under /sites/ and point SiteHttp at it through a system
 * property. They launch the main screen through SiteFlow with a served server list and settings,
 * open a section, and walk the list, info, episodes and server screens up to the player's intent.
 * They then check that intent's "uri" and sometimes its "referer" against base, or drive the
 * player or search screen further. The server, the RemoteFiles and both system properties are set
 * per test and undone in stop(). serve() must run before open(), because open() passes base as the
 * site's address.
 */
package sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.Player;

import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_BN.Activity.SearchActivity_BN;
import com.garvenix.orgss.Server_BO.Activity.Episeod_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.Info_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.List_Activity_BO;
import com.garvenix.orgss.Server_BO.Activity.Server_Activity_BO;
import com.garvenix.orgss.Server_CM.Activity.Episeod_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.Info_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.List_Activity_CM;
import com.garvenix.orgss.Server_CM.Activity.Server_Activity_CM;
import com.garvenix.orgss.Server_DS.Activity.Episeod_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Info_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.List_Activity_DS;
import com.garvenix.orgss.Server_DS.Activity.Server_Activity_DS;
import com.garvenix.orgss.Server_FO.Activity.List_Activity_FO;
import com.garvenix.orgss.Server_JO.Activity.Episeod_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.Info_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.List_Activity_JO;
import com.garvenix.orgss.Server_JO.Activity.Server_Activity_JO;
import com.garvenix.orgss.Server_MO.MyApplication;
import com.garvenix.orgss.Server_MO.Activity.Episeod_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.Info_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.List_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.MainActivity;
import com.garvenix.orgss.Server_MO.Activity.Server_Activity_MO;
import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;
import com.garvenix.orgss.Server_PM.Activity.Episeod_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.Info_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.List_Activity_PM;
import com.garvenix.orgss.Server_PM.Activity.Server_Activity_PM;
import com.garvenix.orgss.Server_SM.Activity.Episeod_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.Info_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.List_Activity_SM;
import com.garvenix.orgss.Server_SM.Activity.Server_Activity_SM;
import com.garvenix.orgss.Server_SO.Activity.Episeod_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.Info_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.List_Activity_SO;
import com.garvenix.orgss.Server_SO.Activity.Server_Activity_SO;

import com.garvenix.orgss.Server_BN.Activity.List_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Info_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Episeod_Activity_BN;
import com.garvenix.orgss.Server_BN.Activity.Server_Activity_BN;
import com.garvenix.orgss.Server_FH.Activity.List_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.Info_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.Episeod_Activity_FH;
import com.garvenix.orgss.Server_FH.Activity.Server_Activity_FH;
import com.garvenix.orgss.Server_FO.Activity.Info_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Episeod_Activity_FO;
import com.garvenix.orgss.Server_FO.Activity.Server_Activity_FO;
import com.garvenix.orgss.Server_FS.Activity.List_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Info_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Episeod_Activity_FS;
import com.garvenix.orgss.Server_FS.Activity.Server_Activity_FS;
import com.garvenix.orgss.Server_HB.Activity.List_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.Info_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.Episeod_Activity_HB;
import com.garvenix.orgss.Server_HB.Activity.Server_Activity_HB;
import com.garvenix.orgss.Server_MP.Activity.List_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.Info_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.Episeod_Activity_MP;
import com.garvenix.orgss.Server_MP.Activity.Server_Activity_MP;
import com.garvenix.orgss.Server_PO.Activity.List_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.Info_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.Episeod_Activity_PO;
import com.garvenix.orgss.Server_PO.Activity.Server_Activity_PO;
import com.garvenix.orgss.Server_RO.Activity.List_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.Info_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.Episeod_Activity_RO;
import com.garvenix.orgss.Server_RO.Activity.Server_Activity_RO;
import com.garvenix.orgss.Server_SA.Activity.List_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.Info_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.Episeod_Activity_SA;
import com.garvenix.orgss.Server_SA.Activity.Server_Activity_SA;
import com.garvenix.orgss.Server_SV.Activity.List_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.Info_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.Episeod_Activity_SV;
import com.garvenix.orgss.Server_SV.Activity.Server_Activity_SV;
import com.garvenix.orgss.Server_YO.Activity.List_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Info_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Episeod_Activity_YO;
import com.garvenix.orgss.Server_YO.Activity.Server_Activity_YO;
import com.garvenix.orgss.Server_ZO.Activity.List_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Info_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Episeod_Activity_ZO;
import com.garvenix.orgss.Server_ZO.Activity.Server_Activity_ZO;

import fragments.ServerFragment;

import hc.SiteHttp;
import hc.TitleItem;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import n7.ConfigLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;


import stubs.server.RemoteFiles;

/**
 * The main screen's bodies from the launcher: a server picked in the server sheet shows its
 * sections, whose list screen leads through a title's info, episodes and servers to the player
 * with the site stand-in's media; the search, and the settings' favorites.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainBodiesTest {
    /**
     * A fresh folder per test; SiteFlow.launch writes the update text, servers.json and
     * config.json into its root, and RemoteFiles serves them from there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Null until serve() runs, or until the retry test starts it late on a fixed port; stop()
     * closes it only when set.
     */
    private SiteServer server;
    /**
     * Created in launch() on the temporary folder; its baseUrl is what ConfigLoader is pointed at.
     */
    private RemoteFiles remote;
    /**
     * Root address of the site server, ending in "/", so expected values are built by appending
     * relative paths: base + "media/1.m3u8".
     */
    private String base;
    /**
     * Robolectric's application, used to grant permissions and to read the shared preferences the
     * screens write.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, so that no later test reads an address whose port is already closed.
     */
    @After
    public void stop() {
        System.clearProperty(SiteHttp.HOST_PROPERTY);
        System.clearProperty(ConfigLoader.BASE_PROPERTY);
        // Tests that never serve, such as the anime-sections test, leave server null, hence the
        // check.
        if (server != null) {
            server.close();
        }
        remote.close();
    }

    /** Starts the site stand-in on a data folder, which also answers the sites' fixed addresses. */
    private void serve(String data) throws Exception {
        // Port 0 lets the OS choose a free port; a data folder missing from the test resources
        // makes getResource return null and fails here with a NullPointerException.
        server = new SiteServer(Paths.get(getClass().getResource("/sites/" + data).toURI()), 0);
        base = server.base();
        // Set only after base is known; stop() clears it again.
        System.setProperty(SiteHttp.HOST_PROPERTY, base);
    }

    /** The launcher's main screen, with the site under serverKey in the server list and the settings given. */
    private MainActivity launch(String serverKey, String address, JSONObject settings) throws Exception {
        // Lives on the same folder root that SiteFlow.launch writes into, so the files written
        // there are what it serves.
        remote = new RemoteFiles(folder.getRoot().toPath());
        // Set before SiteFlow.launch, so that the splash screen already finds it when it starts.
        System.setProperty(ConfigLoader.BASE_PROPERTY, remote.baseUrl());
        // The server list holds exactly one entry, serverKey mapped to address, so the sheet has
        // one site to show.
        return SiteFlow.launch(folder.getRoot().toPath(), new JSONObject().put(serverKey, address), settings);
    }

    /** The list screen's intent from the site's one section (title Cartoon unless given). */
    private Intent open(int serverName, String serverKey, String site, JSONObject settings, JSONObject section) throws Exception {
        // A section with no title gets "Cartoon"; JSONObject.put changes the given object in
        // place, so the caller's section and settings both change. Example: site "cm" stores under
        // "sections_cm" the array [{"detailUrl":"cat/cartoon","title":"Cartoon"}].
        settings.put("sections_" + site, new JSONArray().put(section.has("title") ? section : section.put("title", "Cartoon")));
        // The site's address is base, so serve() or a direct assignment of base has to come first.
        return SiteFlow.openSection(launch(serverKey, base, settings), serverName);
    }

    /** The project's own remote settings (src/test/resources/remote/config.json, which StartApp serves). */
    private JSONObject projectConfig() throws Exception {
        // Read as UTF-8 from the test classpath; cm, yo and hb use it when their screens need the
        // project's own mode, quality pattern, mainUrl or referer values.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(getClass().getResource("/remote/config.json").toURI())), "UTF-8"));
    }

    /**
     * Only a detailUrl; open() adds the default title when none is set.
     */
    private static JSONObject section(String detailUrl) throws Exception {
        return new JSONObject().put("detailUrl", detailUrl);
    }

    /**
     * A generic array such as Class<? extends Activity>[] can't be created directly, so the
     * varargs array is cast. The runtime type is Class[], so the cast doesn't fail at run time.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity>[] screens(Class<?>... classes) {
        // Callers pass the list, info, episodes and server screens in that order, and
        // SiteFlow.walk starts them by index 0 to 3.
        return (Class<? extends Activity>[]) classes;
    }

    @Test
    public void moHandsOnItsRequestKeys() throws Exception {
        serve("bn");
        // The request header names and their values come from settings; check_mo and an empty
        // InfoPath are the site's own keys.
        Intent list = open(R.id.name_server_mo, "timemovies", "mo", new JSONObject().put("ai", "X-Ai").put("Value_Ai", "1")
                .put("x_b", "X-B").put("Value_Xb", "1").put("x_t", "X-T").put("Value_Xt", "1").put("check_mo", "label").put("InfoPath", ""), section("cat/page/"));
        assertEquals(List_Activity_MO.class.getName(), list.getComponent().getClassName());
        // The list intent already carries the header name from the settings, so the keys reach the
        // first screen.
        assertEquals("X-Ai", list.getStringExtra("ai"));
        // Granted before the walk; MO and YO are the two tests here that grant it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent play = SiteFlow.walk(screens(List_Activity_MO.class, Info_Activity_MO.class, Episeod_Activity_MO.class, Server_Activity_MO.class), list);
        // The server screen hands the player the media path of the site server's own address.
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void thePlayersLockTakesItsControlsAwayAndGivesThemBack() throws Exception {
        serve("bn");
        Intent list = open(R.id.name_server_pm, "topcinema", "pm", new JSONObject().put("ip", "127.0.0.1")
                .put("port", String.valueOf(URI.create(base).getPort())).put("username", "u").put("password", "p"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_PM.class, Info_Activity_PM.class, Episeod_Activity_PM.class, Server_Activity_PM.class), list);
        // setup() runs create, start and resume; the controller is kept so that the player screen
        // can be torn down at the end.
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        VideoPlayerActivity player = controller.get();
        // The lock shows its picture in the top bar; a tap takes the player's controls away, a second gives them back.
        assertNotNull(player.lockButton.getDrawable());
        // Each tap flips whether the player view uses its controller, so two taps return it to the
        // first state.
        player.lockButton.performClick();
        assertFalse(player.playerView.getUseController());
        player.lockButton.performClick();
        assertTrue(player.playerView.getUseController());
        // Pausing, stopping and destroying lets the screen release its player before the next
        // test.
        controller.pause().stop().destroy();
    }

    @Test
    public void pmHandsOnItsProxy() throws Exception {
        serve("bn");
        // Same settings and walk as the lock test; here only the handed-on address is checked.
        Intent list = open(R.id.name_server_pm, "topcinema", "pm", new JSONObject().put("ip", "127.0.0.1")
                .put("port", String.valueOf(URI.create(base).getPort())).put("username", "u").put("password", "p"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_PM.class, Info_Activity_PM.class, Episeod_Activity_PM.class, Server_Activity_PM.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void cmPlaysATitlesEpisode() throws Exception {
        serve("cm");
        // The title page links its watch page, which lists the episodes; the server screen's mode and quality pattern are the project's config's.
        Intent list = open(R.id.name_server_cm, "coolcima", "cm", projectConfig(), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_CM.class, Info_Activity_CM.class, Episeod_Activity_CM.class, Server_Activity_CM.class), list);
        // This folder's media is a WAV file, so the player built next has real audio to prepare.
        assertEquals(base + "media/cm1.wav", play.getStringExtra("uri"));
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup();
        // At most 600 rounds. Each round advances the main looper by 50 ms of Robolectric time, so
        // the player's scheduled work runs, and sleeps 20 ms of real time for its loading threads.
        // That allows about 12 seconds of real sleep before the assertion.
        for (int i = 0; i < 600 && controller.get().player.getPlaybackState() < Player.STATE_READY; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Media3 numbers states so that ENDED follows READY, so ">=" accepts a clip that already
        // finished; any player error fails the test.
        assertTrue(controller.get().player.getPlaybackState() >= Player.STATE_READY && controller.get().player.getPlayerError() == null);
        controller.pause().stop().destroy();
    }

    @Test
    public void dsHandsOnItsClientAndSeriesPaths() throws Exception {
        serve("ds");
        // The API and post addresses are all base, so every request of this site reaches the one
        // server; the series path pieces are joined around the title.
        JSONObject settings = new JSONObject().put("dsApiBaseUrl", base).put("dsEndpointPath", "drama/details")
                .put("dsEpisodesPath", "drama/episodes").put("dsDramaIdKey", "drama_id").put("dsClientId", "id").put("dsClientSecret", "secret")
                .put("serverBaseUrl", base).put("postPath", "watch").put("formFieldName", "url")
                .put("clientid", "id").put("clientsecret", "secret").put("pathseries1_ds", "list/").put("pathseries2_ds", "/").put("pathseries3_ds", "");
        // The section has a title but no detailUrl, so open() keeps "Dramas" and doesn't add the
        // default.
        Intent list = open(R.id.name_server_ds, "dramasalyer", "ds", settings, new JSONObject().put("title", "Dramas"));
        Intent play = SiteFlow.walk(screens(List_Activity_DS.class, Info_Activity_DS.class, Episeod_Activity_DS.class, Server_Activity_DS.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void soHandsOnItsCodePath() throws Exception {
        serve("so");
        // The sections are placed in the settings directly, because this test doesn't go through
        // open().
        JSONObject settings = new JSONObject().put("clientMode", "check").put("codePath", "?lang=ar").put("pathepisode_so", "").put("pathcode_so", "/eps")
                .put("sections_so", new JSONArray().put(section("cat/anime").put("title", "Anime")));
        // With no server saved yet, the main screen shows SO's body, which lists its section once the settings come.
        MainActivity main = launch("garvenix", base, settings);
        ((ServerFragment) main.getSupportFragmentManager().findFragmentById(R.id.body_container)).sections.getChildAt(0).performClick();
        // The intent the main screen started when its body's first section was tapped; no server
        // was picked from the sheet.
        Intent list = shadowOf(main).getNextStartedActivity();
        Intent play = SiteFlow.walk(screens(List_Activity_SO.class, Info_Activity_SO.class, Episeod_Activity_SO.class, Server_Activity_SO.class), list);
        // The episodes are read from mainUrl + pathepisode_so + the title's path + pathcode_so.
        assertEquals(base + "media/so1.mp4", play.getStringExtra("uri"));
        // Each of the three paths is expected exactly once, under the keys SiteServer counts them
        // by.
        assertEquals(1, server.requests("cat/anime0@lang=ar"));
        assertEquals(1, server.requests("title/1/eps"));
        assertEquals(1, server.requests("embed/1"));
    }

    @Test
    public void boHandsOnItsDocumentStore() throws Exception {
        serve("bo");
        // Both document addresses point under base + "fs/documents", and the section carries its
        // own title, so no default is added.
        Intent list = open(R.id.name_server_bo, "witcher", "bo", new JSONObject().put("serverBoBaseUrl", base + "fs/documents")
                        .put("seriesStartValue", "").put("seriesStartReference", "")
                        .put("firestorewitcher", base + "fs/documents").put("firestorerun", ":runQuery"),
                new JSONObject().put("title", "المسلسلات"));
        Intent play = SiteFlow.walk(screens(List_Activity_BO.class, Info_Activity_BO.class, Episeod_Activity_BO.class, Server_Activity_BO.class), list);
        assertEquals(base + "media/bo.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void smHandsOnItsProxy() throws Exception {
        serve("sm");
        // Read once and used for both the proxy port and the other port, since both point at the
        // site server.
        String port = String.valueOf(URI.create(base).getPort());
        Intent list = open(R.id.name_server_sm, "wecima", "sm", new JSONObject().put("domain", base).put("ajaxPath", "ajax/season/")
                .put("ip", "127.0.0.1").put("port", port).put("username", "u").put("password", "p")
                .put("proxyIp", "127.0.0.1").put("proxyPort", port).put("proxyUsername", "u").put("proxyPassword", "p")
                .put("referer", base), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_SM.class, Info_Activity_SM.class, Episeod_Activity_SM.class, Server_Activity_SM.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void joHandsOnItsSearchIndexKeys() throws Exception {
        serve("jo");
        // The section is empty, so open() adds "Cartoon" with no detailUrl, and the list screen
        // gets its address from the settings' paths.
        Intent list = open(R.id.name_server_jo, "animewitcher", "jo", new JSONObject().put("firestorewitcher", base + "docs")
                .put("firestorerun", "/runQuery").put("bodyjsonfirst", "{}").put("pathcartoon_jo", "algolia/cartoon")
                .put("appkey_jo", "key").put("appid_jo", "id").put("episodes_summer_jo", "/episodes"), new JSONObject());
        Intent play = SiteFlow.walk(screens(List_Activity_JO.class, Info_Activity_JO.class, Episeod_Activity_JO.class, Server_Activity_JO.class), list);
        // The episode screen reads the title's page (finalPage_url) joined with the site's episodes path.
        assertEquals(base + "media/jo.m3u8", play.getStringExtra("uri"));
        // The episode address is the title's page, "title/1", joined with "/episodes" and the
        // episode.
        assertEquals(base + "title/1/episodes/1", play.getStringExtra("referer"));
    }

    @Test
    public void yoHandsOnItsReferer() throws Exception {
        serve("bn");
        // The server screen's mainUrl and referer are the project's config's.
        Intent list = open(R.id.name_server_yo, "weyak", "yo", projectConfig(), section("cat/cartoon"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Intent play = SiteFlow.walk(screens(List_Activity_YO.class, Info_Activity_YO.class, Episeod_Activity_YO.class, Server_Activity_YO.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void roHandsOnItsCodePath() throws Exception {
        serve("bn");
        // Its settings reuse key names ending in _so.
        Intent list = open(R.id.name_server_ro, "dramaworld", "ro", new JSONObject().put("checkToken", "check").put("codePath", "")
                .put("pathepisode_so", "").put("pathcode_so", "/eps"), section("cat/page/"));
        Intent play = SiteFlow.walk(screens(List_Activity_RO.class, Info_Activity_RO.class, Episeod_Activity_RO.class, Server_Activity_RO.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void fsHandsOnItsProxyCheck() throws Exception {
        serve("bn");
        // Every check flag is set, and urlPrefix is empty, so paths are used as they stand.
        Intent list = open(R.id.name_server_fs, "fasel", "fs", new JSONObject().put("playerType", "1").put("serverTypeFlag", "1")
                .put("proxyCheckMode1", "check").put("urlPrefix", "").put("checkproxy_fs", "check"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_FS.class, Info_Activity_FS.class, Episeod_Activity_FS.class, Server_Activity_FS.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void svHandsOnItsProxy() throws Exception {
        serve("bn");
        String port = String.valueOf(URI.create(base).getPort());
        // Both the proxy and the other address point at the site server's own port.
        Intent list = open(R.id.name_server_sv, "eisk", "sv", new JSONObject().put("proxyHost", "127.0.0.1").put("proxyPort", port)
                .put("proxyUser", "u").put("proxyPass", "p").put("ip", "127.0.0.1").put("port", port).put("username", "u").put("password", "p"),
                section("cat/"));
        Intent play = SiteFlow.walk(screens(List_Activity_SV.class, Info_Activity_SV.class, Episeod_Activity_SV.class, Server_Activity_SV.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void hbFromItsSection() throws Exception {
        serve("bn");
        // A series' page (its address names a "serie") is its first season; the config's server type 1 reads the episode's page.
        Intent list = open(R.id.name_server_hb, "animhq", "hb", projectConfig(), section("cat/cartoon?t=1"));
        Intent play = SiteFlow.walk(screens(List_Activity_HB.class, Info_Activity_HB.class, Episeod_Activity_HB.class, Server_Activity_HB.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void poFromItsSection() throws Exception {
        serve("po");
        // An empty pathEps; the "po" folder serves media named po1.
        Intent list = open(R.id.name_server_po, "appsanime", "po", new JSONObject().put("pathEps", ""), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_PO.class, Info_Activity_PO.class, Episeod_Activity_PO.class, Server_Activity_PO.class), list);
        assertEquals(base + "media/po1.m3u8", play.getStringExtra("uri"));
        // The referer is the host page's address, not the title's.
        assertEquals(base + "host/1", play.getStringExtra("referer"));
        // The title's first season, named like the title, is listed as season 1.
        assertEquals("s0", app.getSharedPreferences("SpinnerPrefs", 0).getString(base + "title/1", null));
    }

    @Test
    public void foFromItsSection() throws Exception {
        serve("bn");
        // Runs with empty settings, so this site's walk needs no keys from the config.
        Intent list = open(R.id.name_server_fo, "aflaam", "fo", new JSONObject(), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_FO.class, Info_Activity_FO.class, Episeod_Activity_FO.class, Server_Activity_FO.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void mpHandsOnItsCookies() throws Exception {
        serve("bn");
        // The cookie keys all hold "a=1;" and the check keys hold "check".
        Intent list = open(R.id.name_server_mp, "anime3rb", "mp", new JSONObject().put("cookies", "check").put("qualityNeeded", "4")
                .put("cookie2", "a=1;").put("checkproxy_mp", "check").put("cookies_mp", "a=1;"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_MP.class, Info_Activity_MP.class, Episeod_Activity_MP.class, Server_Activity_MP.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void zoFromItsSection() throws Exception {
        serve("bn");
        // Same "bn" folder, yet the expected media is zo.m3u8, so this site reads a different
        // source than the others.
        Intent list = open(R.id.name_server_zo, "movizhome", "zo", new JSONObject(), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_ZO.class, Info_Activity_ZO.class, Episeod_Activity_ZO.class, Server_Activity_ZO.class), list);
        assertEquals(base + "media/zo.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void fhHandsOnItsServerCheck() throws Exception {
        serve("bn");
        // The server check is on; the referer below shows the sources are read from the title's
        // page.
        Intent list = open(R.id.name_server_fh, "ifushaar", "fh", new JSONObject().put("check_server_fh", "1"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_FH.class, Info_Activity_FH.class, Episeod_Activity_FH.class, Server_Activity_FH.class), list);
        // With no watch page of its own, the server screen lists the sources of the title's page.
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
        // The referer is the title page itself, since no watch page is opened.
        assertEquals(base + "title/1", play.getStringExtra("referer"));
    }

    @Test
    public void saHandsOnItsClientAndPaths() throws Exception {
        serve("bn");
        // An empty section, so the list address comes from pathanime1_sa and pathanime2_sa joined
        // around the site's values.
        Intent list = open(R.id.name_server_sa, "animeslayer", "sa", new JSONObject().put("referer", base).put("pathanime1_sa", "cat/page/")
                .put("pathanime2_sa", "").put("clientid", "id").put("clientsecret", "secret"), new JSONObject());
        Intent play = SiteFlow.walk(screens(List_Activity_SA.class, Info_Activity_SA.class, Episeod_Activity_SA.class, Server_Activity_SA.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void bnFromItsSection() throws Exception {
        serve("bn");
        // The check mode and its value are the site's own keys.
        Intent list = open(R.id.name_server_bn, "arabictoons", "bn", new JSONObject().put("serverBnCheckMode", "1")
                .put("serverBnCheckPassword", ".m3u8"), section("cat/cartoon"));
        Intent play = SiteFlow.walk(screens(List_Activity_BN.class, Info_Activity_BN.class, Episeod_Activity_BN.class, Server_Activity_BN.class), list);
        assertEquals(base + "media/1.m3u8", play.getStringExtra("uri"));
    }

    @Test
    public void searchFindsATitleOnTheSelectedServer() throws Exception {
        serve("bn");
        // Launches with empty settings; the body to search from is chosen through the sheet.
        MainActivity main = launch("arabictoons", base, new JSONObject());
        // Picking the server first makes the search row belong to this server's body.
        SiteFlow.pick(main, R.id.name_server_bn);
        main.bottomNavigation.setSelectedItemId(R.id.nav_search);
        ((ServerFragment) main.getSupportFragmentManager().findFragmentById(R.id.body_container)).searchRow.performClick();
        // Built from the intent the search row started, not started by hand.
        SearchActivity_BN search = Robolectric.buildActivity(SearchActivity_BN.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs the main looper's queued work before the toolbar's search view is read.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar bar = search.findViewById(R.id.topAppBar);
        ((SearchView) bar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("tom", true);
        // Polls until the search screen has set its adapter, which happens once the query's
        // results are in.
        SiteFlow.await(() -> search.adapter != null);
        // The first result is read as a TitleItem; the query "tom" has to match this title in the
        // served data.
        assertEquals("Tom and Jerry", ((TitleItem) search.results.get(0)).title);
    }

    @Test
    public void animeListsTheAnimeSitesSections() throws Exception {
        // Two sections, one for each anime site; jo's has a title only, and appid_jo travels to
        // the list intent.
        JSONObject settings = new JSONObject().put("sections_hb", new JSONArray().put(section("cat/hb").put("title", "HB")))
                .put("sections_jo", new JSONArray().put(new JSONObject().put("title", "Cartoon"))).put("appid_jo", "id");
        // No server is started: port 9 is only passed through, and nothing in this test waits on a
        // reply.
        MainActivity main = launch("animewitcher", "http://127.0.0.1:9/", settings);
        // Choosing the anime tab puts a body listing both sites' sections into body_container.
        main.bottomNavigation.setSelectedItemId(R.id.nav_anime);
        ServerFragment body = (ServerFragment) main.getSupportFragmentManager().findFragmentById(R.id.body_container);
        // One row per section, in the order of the two sites' section keys.
        assertEquals(2, body.sections.getChildCount());
        // The second row is jo's, as the list screen class checked below shows.
        body.sections.getChildAt(1).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(List_Activity_JO.class.getName(), list.getComponent().getClassName());
        // The mainUrl extra is the address given to the server list, unchanged.
        assertEquals("http://127.0.0.1:9/", list.getStringExtra("mainUrl"));
        assertEquals("id", list.getStringExtra("appid_jo"));
    }

    /** The list's retry row shows its picture and its button with its words once the site is found down, and its tap asks again. */
    @Test
    public void aSiteThatIsDownShowsTheListsRetry() throws Exception {
        // A port that is free but has no listener: bound to port 0, read, then closed when the try
        // ends.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // Set directly instead of through serve(), so the site's address refuses connections.
        base = "http://127.0.0.1:" + closed + "/";
        Intent intent = open(R.id.name_server_cm, "coolcima", "cm", new JSONObject(), section("cat/cartoon"));
        // The list screen is built alone, without walk, because the test stays on this screen.
        ActivityController<List_Activity_CM> screen = Robolectric.buildActivity(List_Activity_CM.class, intent).setup();
        List_Activity_CM list = screen.get();
        // Waits up to about 5 seconds of real time for the retry row to appear.
        SiteFlow.await(() -> list.findViewById(R.id.linear_check_list).getVisibility() == View.VISIBLE);
        // A non-zero height means the button was laid out, not just made visible.
        assertTrue(list.retryButton.isShown() && list.retryButton.getHeight() > 0 && list.retryButton.getText().length() > 0);
        assertTrue(list.retryText.isShown() && list.retryText.getText().length() > 0);
        assertTrue(list.retryImage.getHeight() > 0 && list.retryImage.getDrawable() != null);

        // The site is back: the tap shows its titles.
        server = new SiteServer(Paths.get(getClass().getResource("/sites/bn").toURI()), closed);
        // The server now listens on the same port as before, so the retry's request reaches it.
        list.retryButton.performClick();
        // Counts the category list's adapter on the same screen; more than zero cards means the
        // titles came in after the retry.
        SiteFlow.await(() -> SiteFlow.count(screen.get(), R.id.recyclerView) > 0);
    }
}
