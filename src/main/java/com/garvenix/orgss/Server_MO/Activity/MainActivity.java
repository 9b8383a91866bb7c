/*
 * Hosts the app's main screen: a bottom navigation bar, a body container whose content
 * FragmentSwitcher swaps by integer index, and a floating button that opens a server-picker sheet
 * built from the bottom_shet_server layout. onCreate starts consent and config loading, checks the
 * manifest application class, may ask about notifications, wires the twenty server rows to
 * ServerClickListener, then picks a starting server and restores the last saved one. selectTab is
 * the one place that turns a server index into a check mark, a fragment switch, a button label and
 * the saved LAST_FRAGMENT value. Lifecycle overrides keep the selected bottom tab across
 * recreation, require a second back press to exit, and log an analytics event on each resume.
 */
package com.garvenix.orgss.Server_MO.Activity;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ads.AdsHelper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.garvenix.orgss.R;
import com.garvenix.orgss.Server_MO.MyApplication;
import com.zenapp.custom.dialog.Customdialog;

import fragments.FragmentSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import http.ConfigLoader;

import j1.ViewUtils;

import loader.RetryFetcher;

import z6.ManifestHelper;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import listeners.NavListener;
import listeners.PermissionDialogListener;
import listeners.ServerClickListener;
import listeners.ServerListRunnable;
import listeners.ServerListener;
import listeners.TabClickListener;

import core.AppConfig;
import core.AppData;

import services.AppServices;

import utils.ConsentFailureListener;

import xa.o0_2;

public class MainActivity extends AppCompatActivity {

    /**
     * Server index used when no saved index exists and as the fallback in selectTab; indices 1 to
     * 3 go to the search, anime and settings screens in onRestoreInstanceState, so the other
     * server indices run from 4 to 22.
     */
    public static final int DEFAULT_SERVER   = 0;

    public BottomNavigationView bottomNavigation;
    public FragmentSwitcher fragmentSwitcher;
    public ExtendedFloatingActionButton homeApiFab;


    public FrameLayout overlayLayout;
    public RequestQueue requestQueue;
    /**
     * Starting server index from onCreate, taken from the cached config or the literal "7"; it
     * also acts as the default for the "First" preference check.
     */
    public int selectedServer;
    public Dialog updateDialog;
    public RelativeLayout bodyContainer;

    /**
     * One check mark per server row in the sheet; selectTab hides all twenty and then shows the
     * single one that matches the index, with checkOne for index 0 and checkTwo through
     * checkTwenty for indices 4 through 22 in order.
     */
    public ImageView checkOne,checkTwo,checkThree,checkFour,checkFive,checkSix,checkSeven,checkEight,checkNine,checkTen,
            checkEleven,checkTwelve,checkThirteen, checkFourteen, checkFifteen, checkSixteen,
            checkSeventeen, checkEighteen, checkNineteen,checkTwenty;
    /**
     * Assigned only inside showUpdateDialog, so they stay null until that dialog has been built at
     * least once.
     */
    public TextView dialogFeaturesText,directDownloadText;
    public final ArrayList pendingItems = new ArrayList<>();
    public final ArrayList loadedItems = new ArrayList<>();
    /**
     * When set, the next back press records true under this key in the "MyPrefs" preferences and
     * hides overlayLayout if it is showing.
     */
    public String dismissedKey ;
    /**
     * Server rows looked up from the inflated sheet view in onCreate; they are not used anywhere
     * else in this class.
     */
    public LinearLayout timeMoviesLayout,topCinemaLayout,coolCimaLayout, dramasLayerLayout,
            garvenixLayout,weyakLayout,dramaWorldLayout, faselLayout,eiskLayout,movieWitcherLayout, animeHqLayout,
            appsAnimeLayout,aflaamLayout,wecimaLayout, anime3rbLayout,movizhomeLayout,
            ifushaarLayout, animeSlayerLayout, animeWitcherLayout ,arabicToonsLayout;
    public Dialog dialog;
    public boolean dialogShown;
    /**
     * Time of the previous back press in milliseconds; it starts at 0, so the first press always
     * shows the toast, because 0 + 2000 is never greater than the current time.
     */
    public long lastBackPressTime;


    public String applicationClassName;
    public AdsHelper adsHelper;

    /**
     * Setup order matters: fragmentSwitcher and the check views must exist before any switchTo or
     * selectTab call, and the home item is selected before the navigation listener is attached.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leanback marks a TV device; only non-TV devices get locked to portrait further down.
        final boolean isAndroidTV = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        // Lazily creates the shared AppServices singleton with this activity on first launch;
        // later activities reuse the same instance.
        if (AppServices.instance == null) {
            AppServices.instance = new AppServices(this);
        }
        AppServices appServices = AppServices.instance;
        ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().build();
        ConsentInformation consentInformation = appServices.consentInformation;
        // Success callback for the consent update, built from the shared services, the value 4 and
        // this activity; ConsentFailureListener with 24 handles the failure path.
        o0_2 onUpdated = new o0_2(appServices, 4, this);
        ConsentFailureListener onFailure = new ConsentFailureListener(24);
        consentInformation.requestConsentInfoUpdate(this, requestParameters, onUpdated, onFailure);
        // Runs right after the consent request is sent and does not wait for either callback.
        appServices.initialize();
        if(!isAndroidTV){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);

        // On API 35 and higher the window draws edge to edge, and ViewUtils applies the system-bar
        // insets to the root content view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewUtils.applyInsets(1, findViewById(android.R.id.content));
        }

        applicationClassName = ManifestHelper.getApplicationClassName(this);
        System.out.println("Application class name: " + applicationClassName);
        // The config load starts before the class-name check below, so it runs even when that
        // check ends the activity.
        new ConfigLoader(null).load(new ServerListener(this, 0));

        // finish() only schedules the activity to close; it does not return, so the rest of
        // onCreate still runs after it.
        if (applicationClassName == null || !applicationClassName.contains("com.garvenix.orgss.Server_MO.MyApplication")) {
            finish();
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // areNotificationsEnabled needs API 24, so older devices never see this dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (!nm.areNotificationsEnabled())) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);

            // The same theme color is applied to the title, message and both button labels so they
            // stay readable on MyDialogTheme.
            int color = ContextCompat.getColor(this,R.color.white_black);

            // Each span covers the whole string, from 0 to its length, so the full text is
            // recolored.
            SpannableString titleSS = new SpannableString("الإشعارات غير مفعلة");
            titleSS.setSpan(
                    new ForegroundColorSpan(color),
                    0, titleSS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            SpannableString messageSS = new SpannableString("فعّل الإشعارات الآن لتصلك أحدث الأفلام و المسلسلات والأنمي فور صدورها!");
            messageSS.setSpan(
                    new ForegroundColorSpan(color),
                    0, messageSS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            SpannableString positiveBtnSS = new SpannableString("تفعيل");
            positiveBtnSS.setSpan(
                    new ForegroundColorSpan(color),
                    0, positiveBtnSS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            SpannableString negativeBtnSS = new SpannableString("إلغاء");
            negativeBtnSS.setSpan(
                    new ForegroundColorSpan(color),
                    0, negativeBtnSS.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            AlertDialog.Builder titledDialog = dialog.setTitle(titleSS);
            titledDialog.setMessage(messageSS);
            // Both buttons share one listener class, which is told apart by the int: 1 for the
            // enable button and 0 for cancel.
            titledDialog.setPositiveButton(positiveBtnSS, new PermissionDialogListener(this, 1));
            titledDialog.setNegativeButton(negativeBtnSS, new PermissionDialogListener(this, 0));
            titledDialog.create().show();
        }
        bottomNavigation = findViewById(R.id.bottom_navigtation);
        bodyContainer = findViewById(R.id.body_container);

        // Builds an SSLContext for the protocol named in a string resource, using the default key
        // and trust managers, and installs it as the process-wide default for HttpsURLConnection;
        // if this fails, the exception is printed and the previous default factory stays in place.
        try {
            SSLContext sc = SSLContext.getInstance(getString(R.string.ssl));
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            System.out.println(e);
        }


        Context context = getApplicationContext();
        // Inflation uses the application context; when bottom_shet_item2 is found in the activity
        // layout the sheet is attached to it and inflate returns that container, and otherwise it
        // returns the sheet's own root, so all lookups below search inside the returned view.
        View view = LayoutInflater.from(context)
                .inflate(
                        R.layout.bottom_shet_server,
                        findViewById(R.id.bottom_shet_item2)
                );

        checkOne = view.findViewById(R.id.check_one);
        checkTwo = view.findViewById(R.id.check_two);
        checkThree = view.findViewById(R.id.check_three);
        checkFour = view.findViewById(R.id.check_four);
        checkFive = view.findViewById(R.id.check_five);
        checkSix = view.findViewById(R.id.check_six);
        checkSeven = view.findViewById(R.id.check_seven);
        checkEight = view.findViewById(R.id.check_eight);
        checkNine = view.findViewById(R.id.check_nine);
        checkTen = view.findViewById(R.id.check_ten);
        checkEleven = view.findViewById(R.id.check_eleven);
        checkTwelve = view.findViewById(R.id.check_twelve);
        checkThirteen = view.findViewById(R.id.check_thirteen);
        checkFourteen = view.findViewById(R.id.check_fourteen);
        checkFifteen = view.findViewById(R.id.check_fiveteen);
        checkSixteen = view.findViewById(R.id.check_sixteen);
        checkSeventeen = view.findViewById(R.id.check_seventeen);
        checkEighteen = view.findViewById(R.id.check_eightteen);
        checkNineteen= view.findViewById(R.id.check_nineteen);
        checkTwenty= view.findViewById(R.id.check_twenty);

        timeMoviesLayout = view.findViewById(R.id.timemovies);
        animeHqLayout = view.findViewById(R.id.animhq);
        topCinemaLayout = view.findViewById(R.id.topcinema);
        coolCimaLayout = view.findViewById(R.id.coolcima);
        dramasLayerLayout = view.findViewById(R.id.dramaslayer);
        garvenixLayout = view.findViewById(R.id.garvenix);
        weyakLayout = view.findViewById(R.id.weyak);
        dramaWorldLayout = view.findViewById(R.id.dramaworld);
        eiskLayout = view.findViewById(R.id.eisk);
        faselLayout = view.findViewById(R.id.fasel);
        movieWitcherLayout = view.findViewById(R.id.moviewitcher);
        appsAnimeLayout = view.findViewById(R.id.appsanime);
        aflaamLayout = view.findViewById(R.id.aflaam);
        wecimaLayout = view.findViewById(R.id.wecima);
        anime3rbLayout = view.findViewById(R.id.anime3rb);
        movizhomeLayout = view.findViewById(R.id.movizhome);
        ifushaarLayout = view.findViewById(R.id.ifushaar);
        animeSlayerLayout = view.findViewById(R.id.animeslayer);
        animeWitcherLayout = view.findViewById(R.id.animewitcher);
        arabicToonsLayout = view.findViewById(R.id.arabictoons);
        // findViewById also matches the view itself, so this works whether view is the container
        // or the sheet root; the result is passed to ServerClickListener.
        LinearLayout bottomSheetTemplate = view.findViewById(R.id.bottom_shet_item2);
        TextView nameServerMo = view.findViewById(R.id.name_server_mo);
        TextView nameServerPm = view.findViewById(R.id.name_server_pm);
        TextView nameServerCm = view.findViewById(R.id.name_server_cm);
        TextView nameServerDs = view.findViewById(R.id.name_server_ds);
        TextView nameServerSo = view.findViewById(R.id.name_server_so);
        TextView nameServerYo = view.findViewById(R.id.name_server_yo);
        TextView nameServerRo = view.findViewById(R.id.name_server_ro);
        TextView nameServerFs = view.findViewById(R.id.name_server_fs);
        TextView nameServerSv = view.findViewById(R.id.name_server_sv);
        TextView nameServerBo = view.findViewById(R.id.name_server_bo);
        TextView nameServerHb = view.findViewById(R.id.name_server_hb);
        TextView nameServerPo = view.findViewById(R.id.name_server_po);
        TextView nameServerFo = view.findViewById(R.id.name_server_fo);
        TextView nameServerSm = view.findViewById(R.id.name_server_sm);
        TextView nameServerMp = view.findViewById(R.id.name_server_mp);
        TextView nameServerZo = view.findViewById(R.id.name_server_zo);
        TextView nameServerfh = view.findViewById(R.id.name_server_fh);
        TextView nameServerSa = view.findViewById(R.id.name_server_sa);
        TextView nameServerJo = view.findViewById(R.id.name_server_jo);
        TextView nameServerBa = view.findViewById(R.id.name_server_bn);

        // Each server row gets its own drawable from the same ripple resource, passed next to its
        // name view below.
        Drawable highlightMo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightPm = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightCm = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightDs = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightSo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightYo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightRo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightFs = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightSv = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightBo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightHb = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightPo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightFo = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightSM = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightMP = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightZO = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightFH = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightSA = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightJO = ContextCompat.getDrawable(this, R.drawable.custom_ripple);
        Drawable highlightBA = ContextCompat.getDrawable(this, R.drawable.custom_ripple);

        // Single color passed to ServerClickListener once, between the Mo pair and the Pm pair.
        int normalColor = ContextCompat.getColor(this, R.color.white_black);

        homeApiFab = findViewById(R.id.home_api_fab);

        // Created before the click listener and reused later in onCreate for the remote JSON
        // request.
        requestQueue = Volley.newRequestQueue(this);


        // The listener gets the activity, the sheet container, twenty highlight and name pairs in
        // sheet order, the normal color and the inflated sheet view; the argument order must match
        // its constructor.
        homeApiFab.setOnClickListener(new ServerClickListener(this, bottomSheetTemplate,
                highlightMo, nameServerMo,   // Mo
                normalColor, highlightPm, nameServerPm,     // Pm
                highlightCm, nameServerCm,   // Cm
                highlightDs, nameServerDs,   // Ds
                highlightSo, nameServerSo,   // So
                highlightYo, nameServerYo,   // Yo
                highlightRo, nameServerRo,   // Ro
                highlightFs, nameServerFs,   // Fs
                highlightSv, nameServerSv,   // Sv
                highlightBo, nameServerBo,   // Bo
                highlightHb, nameServerHb,   // Hb
                highlightPo, nameServerPo, // Po
                highlightFo, nameServerFo, // Fo
                highlightSM, nameServerSm, // SM
                highlightMP, nameServerMp,
                highlightZO, nameServerZo,
                highlightFH, nameServerfh,
                highlightSA, nameServerSa,
                highlightJO, nameServerJo,
                highlightBA, nameServerBa, view));

        // Must exist before any switchTo call, including the ones in the branches below and in
        // selectTab.
        fragmentSwitcher = new FragmentSwitcher(this,bodyContainer,getSupportFragmentManager());
        // serverId is parsed as an int, so a non-numeric value throws NumberFormatException and
        // stops onCreate.
        AppConfig cachedConfig = ((MyApplication) getApplication()).sessionHelper;
        if (cachedConfig != null) {
            selectedServer = Integer.parseInt(cachedConfig.serverId);
            System.out.println("SelectServerFirst : " + selectedServer);
            fragmentSwitcher.switchTo(selectedServer);
            // Gives an early check mark for the cached index; restoreLastTab at the end of
            // onCreate calls selectTab, which hides every check and shows the one for the saved
            // index, so this mark can be replaced.
            if(selectedServer==0){
                checkOne.setVisibility(View.VISIBLE);
            } else if(selectedServer==4) {
                checkTwo.setVisibility(View.VISIBLE);
            }else if(selectedServer==5){
                checkThree.setVisibility(View.VISIBLE);
            } else if(selectedServer==6){
                checkFour.setVisibility(View.VISIBLE);
            }else if(selectedServer==7){
                checkFive.setVisibility(View.VISIBLE);
            } else if(selectedServer==8){
                checkSix.setVisibility(View.VISIBLE);
            }else if(selectedServer==9){
                checkSeven.setVisibility(View.VISIBLE);
            } else if(selectedServer==10){
                checkEight.setVisibility(View.VISIBLE);
            }else if(selectedServer==11){
                checkNine.setVisibility(View.VISIBLE);
            } else if(selectedServer==12){
                checkTen.setVisibility(View.VISIBLE);
            }else if(selectedServer==13){
                checkEleven.setVisibility(View.VISIBLE);
            } else if(selectedServer==14){
                checkTwelve.setVisibility(View.VISIBLE);
            } else if(selectedServer==15){
                checkThirteen.setVisibility(View.VISIBLE);
            } else if(selectedServer==16){
                checkFourteen.setVisibility(View.VISIBLE);
            }else if(selectedServer==17){
                checkFifteen.setVisibility(View.VISIBLE);
            } else if(selectedServer==18){
                checkSixteen.setVisibility(View.VISIBLE);
            }else if(selectedServer==19){
                checkSeventeen.setVisibility(View.VISIBLE);
            } else if(selectedServer==20){
                checkEighteen.setVisibility(View.VISIBLE);
            }else if(selectedServer==21){
                checkNineteen.setVisibility(View.VISIBLE);
            } else if(selectedServer==22){
                checkTwenty.setVisibility(View.VISIBLE);
            }
        } else  {
            // With no cached config the start index is 7; the check shown here is set directly and
            // is likewise reset by the later selectTab call.
            selectedServer = Integer.parseInt("7");
            System.out.println("SelectServerFirst : " + selectedServer);
            fragmentSwitcher.switchTo(selectedServer);
            checkNineteen.setVisibility(View.VISIBLE);
        }


        // Runs before the navigation listener is attached, so selecting Home here does not reach
        // NavListener.
        bottomNavigation.setSelectedItemId(R.id.nav_Home);

        // Because the default is selectedServer, a missing key always matches and selectTab runs
        // once; the key is then stored as 1. For example, with selectedServer 7 the first launch
        // reads 7, selects server 7 and writes 1, and later launches read 1, which no longer
        // matches 7.
        int first = getSharedPreferences("SHARED", MODE_PRIVATE).getInt("First", selectedServer);
        if (first == selectedServer) {
            selectTab(selectedServer);
            getSharedPreferences("SHARED", MODE_PRIVATE).edit().putInt("First", 1).apply();

        }

        // Reads LAST_FRAGMENT; on first launch this is the value selectTab just wrote, so the same
        // server is selected again.
        restoreLastTab();

        bottomNavigation.setOnNavigationItemSelectedListener(new NavListener(this));

        // Remote JSON request: ServerListener with mode 1 handles the response and NavListener
        // serves as the error listener.
        StringRequest req = new StringRequest(n7.ConfigLoader.resolve("https://ads.example/app/anime-mainactivity.json"), new ServerListener(this, 1), new NavListener(this));
        requestQueue.add(req);
        AppData cachedData = ((MyApplication) getApplication()).timeTracker;
        // Uses the list held by the application when one exists; otherwise RetryFetcher fetches it
        // and hands it to ServerListener in mode 2.
        if (cachedData != null) {
            applyServerList(cachedData);
        } else {
            new RetryFetcher(26).fetch(new ServerListener(this, 2));
        }
    }

    /** يعرض مربع حوار التحديث. */
    public final void showUpdateDialog() {
        // A new Dialog is built on every call, and the fields below then point to the views of the
        // newest one.
        updateDialog = new Dialog(this);
        updateDialog.setContentView(R.layout.update_fragment);
        // The window size is set after setContentView; full width, and height fitted to the
        // content.
        updateDialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        // A transparent window background lets the layout's own background show as the dialog's
        // visible shape.
        updateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        updateDialog.setCancelable(true);

        TextView downloadOk       = updateDialog.findViewById(R.id.download_ok);
        downloadOk.setText("تحميل");
        TextView dialogCancel     = updateDialog.findViewById(R.id.dialog_cancel);
        dialogFeaturesText        = updateDialog.findViewById(R.id.text_dialog_features);
        TextView tittleText       = updateDialog.findViewById(R.id.text_tit_custom);
        directDownloadText        = updateDialog.findViewById(R.id.downlaod_direct);
        tittleText.setText("حمل الآن تطبيق سي دراما لايت");

        // Both buttons use TabClickListener, with 0 for download and 1 for cancel.
        downloadOk.setOnClickListener(new TabClickListener(this, 0));
        dialogCancel.setOnClickListener(new TabClickListener(this, 1));

        updateDialog.show();
    }

    /**
     * Copies the twenty server strings from AppData, logs each one, and hands them to
     * ServerListRunnable on the UI thread. Each field must be non-null here, because Log.d throws
     * NullPointerException for a null message.
     */
    public final void applyServerList(AppData data) {
        String timemoviesvar = data.timeMovies;
        String topcinemavar = data.topCinema;
        String coolcimavar = data.coolCima;
        String dramawlyrvar = data.dramaSlayer;
        String seedramavar = data.garvenix;
        String weyakvar = data.weyak;
        String dramaworldvar = data.dramaWorld;
        String faselvar = data.fasel;
        String eiskvar = data.eisk;
        String witchervar = data.witcher;
        String animehqvar = data.animeHq;
        String appsanimevar = data.appsAnime;
        String aflaamvar = data.aflaam;
        String wecimavar = data.wecima;
        String anime3rbvar = data.anime3rb;
        String movizhomevar = data.movizHome;
        String ifushaarvar = data.ifushaar;
        String animeslayervar = data.animeSlayer;
        String animewitchervar = data.animeWitcher;
        String arabictoonsvar = data.arabicToons;

        // طباعات للتأكد
        Log.d("timemovies", timemoviesvar);
        Log.d("topcinema", topcinemavar);
        Log.d("coolcima", coolcimavar);
        Log.d("dramasalyer", dramawlyrvar);
        Log.d("garvenix", seedramavar);
        Log.d("weyak", weyakvar);
        Log.d("dramaworld", dramaworldvar);
        Log.d("fasel", faselvar);
        Log.d("eisk", eiskvar);
        Log.d("witcher", witchervar);
        Log.d("animhq", animehqvar);
        Log.d("appsanime", appsanimevar);
        Log.d("aflaam", aflaamvar);
        Log.d("wecima", wecimavar);
        Log.d("anime3rb", anime3rbvar);
        Log.d("movizhome", movizhomevar);
        Log.d("ifushaar", ifushaarvar);
        Log.d("animeslayer", animeslayervar);
        Log.d("animewitcher", animewitchervar);
        Log.d("arabictoons", arabictoonsvar);


        // runOnUiThread lets callers on background threads, such as network callbacks, update
        // views; when already on the UI thread it runs at once. The twenty strings must keep the
        // constructor's order.
        runOnUiThread(new ServerListRunnable(MainActivity.this, timemoviesvar, topcinemavar, coolcimavar, dramawlyrvar, seedramavar, weyakvar, dramaworldvar,
                faselvar, eiskvar, witchervar, animehqvar, appsanimevar, aflaamvar, wecimavar, anime3rbvar,
                movizhomevar, ifushaarvar, animeslayervar, animewitchervar, arabictoonsvar));
    }

    /** يقرأ آخر سيرفر محفوظ ويحدده من جديد. */
    public final void restoreLastTab() {
        // A separate "SHARED_PREFS" file from the "SHARED" one used in onCreate; when no key is
        // saved it falls back to DEFAULT_SERVER.
        int lastTab = getSharedPreferences("SHARED_PREFS", MODE_PRIVATE).getInt("LAST_FRAGMENT", DEFAULT_SERVER);
        Log.e("TAG", "getLastFragment: " + lastTab);
        selectTab(lastTab);
    }


    /** يحدد السيرفر المختار ويحفظه ويعرض اسمه على الزر. */
    public final void selectTab(int index) {
        // Every check is hidden first so that at most one stays visible after the branch below.
        checkOne.setVisibility(View.INVISIBLE);
        checkTwo.setVisibility(View.INVISIBLE);
        checkThree.setVisibility(View.INVISIBLE);
        checkFour.setVisibility(View.INVISIBLE);
        checkFive.setVisibility(View.INVISIBLE);
        checkSix.setVisibility(View.INVISIBLE);
        checkSeven.setVisibility(View.INVISIBLE);
        checkEight.setVisibility(View.INVISIBLE);
        checkNine.setVisibility(View.INVISIBLE);
        checkTen.setVisibility(View.INVISIBLE);
        checkEleven.setVisibility(View.INVISIBLE);
        checkTwelve.setVisibility(View.INVISIBLE);
        checkThirteen.setVisibility(View.INVISIBLE);
        checkFourteen.setVisibility(View.INVISIBLE);
        checkFifteen.setVisibility(View.INVISIBLE);
        checkSixteen.setVisibility(View.INVISIBLE);
        checkSeventeen.setVisibility(View.INVISIBLE);
        checkEighteen.setVisibility(View.INVISIBLE);
        checkNineteen.setVisibility(View.INVISIBLE);
        checkTwenty.setVisibility(View.INVISIBLE);
        Log.e("TAG", "setSelectedTab: " + index);
        // The index is saved before it is checked, so an unknown index is stored briefly until the
        // fallback call overwrites it with 0.
        getSharedPreferences("SHARED_PREFS", MODE_PRIVATE).edit().putInt("LAST_FRAGMENT", index).apply();
        // Each known index shows its check mark, switches the fragment and sets the button label;
        // the chain covers 0 and 4 through 22.
        if(index==DEFAULT_SERVER){
            checkOne.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(DEFAULT_SERVER);
            homeApiFab.setText("سيرفر : MO");
        } else if(index==4){
            checkTwo.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(4);
            homeApiFab.setText("سي دراما التوب (اجنبي)");
        } else if(index==5){
            checkThree.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(5);
            homeApiFab.setText("سيرفر : CM");
        } else if(index==6){
            checkFour.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(6);
            homeApiFab.setText("سي دراما جو (اسيوي) ");
        } else if(index==7){
            checkFive.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(7);
            homeApiFab.setText("سي دراما الخارق (الكل)");
        } else if(index==8){
            checkSix.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(8);
            homeApiFab.setText("سيرفر : YO");
        } else if(index==9){
            checkSeven.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(9);
            homeApiFab.setText("سي دراما خاص    ( الكل )");
        } else if(index==10){
            checkEight.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(10);
            homeApiFab.setText("سي دراما العالمى   ( أجنبي)");
        }else if(index==11){
            checkNine.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(11);
            homeApiFab.setText("سي دراما تورك    ( تركى)");
        } else if(index==12){
            checkTen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(12);
            homeApiFab.setText("سيرفر : BO");
        }else if(index==13){
            checkEleven.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(13);
            homeApiFab.setText("سيرفر : RM");
        } else if(index==14){
            checkTwelve.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(14);
            homeApiFab.setText("سيرفر : PO");
        }else if(index==15){
            checkThirteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(15);
            homeApiFab.setText("سي دراما واتش     (أجنبى)");
        } else if(index==16){
            checkFourteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(16);
            homeApiFab.setText("سيرفر : SM");
        }else if(index==17){
            checkFifteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(17);
            homeApiFab.setText("سيرفر : MF");
        } else if(index==18){
            checkSixteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(18);
            homeApiFab.setText("سي دراما ليدو      (الكل)");
        }else if(index==19){
            checkSeventeen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(19);
            homeApiFab.setText("سي دراما ماكس   (اجنبى) ");
        } else if(index==20){
            checkEighteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(20);
            homeApiFab.setText("سي دراما برو  (انمى) ");
        } else if(index==21){
            checkNineteen.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(21);
            homeApiFab.setText("سي دراما كينج (انمي)");
        } else if(index==22){
            checkTwenty.setVisibility(View.VISIBLE);
            fragmentSwitcher.switchTo(22);
            homeApiFab.setText("سيرفر : BN");
        } else {
            Log.e("TAG", "setSelectedTab: Error" + index);
            selectTab(DEFAULT_SERVER);
        }
    }

    /** يمسك حدث زر الرجوع ويعرض رسالة تنبيه عند الضغط على الزر. */
    @Override
    public final void onBackPressed() {
        // The dismissed key is recorded on every back press while it is set, including presses
        // that do not exit.
        if (dismissedKey != null) {
            SharedPreferences.Editor editor = getSharedPreferences("MyPrefs", MODE_PRIVATE).edit();
            editor.putBoolean(dismissedKey, true);
            editor.apply();

            // TextView.VISIBLE and GONE are the View constants inherited by TextView.
            if(overlayLayout != null && overlayLayout.getVisibility() == TextView.VISIBLE){
                overlayLayout.setVisibility(TextView.GONE);
            }
        }
        long currentTimeMillis = System.currentTimeMillis();
        final long QUIT_DELAY = 2000;
        // Quit the app if pressed again within 2 seconds
        if (lastBackPressTime + QUIT_DELAY > currentTimeMillis) super.onBackPressed();
        else Toast.makeText(this, "اضغط مرة اخرى للخروج من التطبيق", Toast.LENGTH_SHORT).show();
        // Updated after every press, so each toast starts a new two-second window.
        lastBackPressTime = currentTimeMillis;
    }

    /** يُعيد بناء الحالة عند الرجوع من الخلفية إلى واجهة الأكتيفيتي. */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the Home item when the bundle has no saved id; other ids only update
            // the bottom bar selection.
            int currentScreenResourceId = savedInstanceState.getInt("currentFragment", R.id.nav_Home);
            bottomNavigation.setSelectedItemId(currentScreenResourceId);
            switch (currentScreenResourceId) {
                // Home restores the saved server through selectTab and shows the server button;
                // the other tabs hide it and switch to fixed indices 1, 2 and 3.
                case R.id.nav_Home:
                    restoreLastTab();
                    homeApiFab.setVisibility(View.VISIBLE);
                    break;
                case R.id.nav_search:
                    homeApiFab.setVisibility(View.INVISIBLE);
                    fragmentSwitcher.switchTo(1);
                    break;
                case R.id.nav_anime:
                    homeApiFab.setVisibility(View.INVISIBLE);
                    fragmentSwitcher.switchTo(2);
                    break;
                case R.id.nav_settings:
                    homeApiFab.setVisibility(View.INVISIBLE);
                    fragmentSwitcher.switchTo(3);
                    break;

            }
        }
    }

    /** يحفظ العلامة المرجعية للتبويب المحدد لإعادة فتحه لاحقاً. */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        // Saves the selected bottom-bar item id so onRestoreInstanceState can reopen the same tab.
        super.onSaveInstanceState(outState);
        outState.putInt("currentFragment", bottomNavigation.getSelectedItemId());
    }

    /**
     * Customdialog.zenx runs before super.onResume; after it, an analytics event named
     * main_activity2 is logged on every resume.
     */
    @Override
    public final void onResume() {
        Customdialog.zenx(this);
        super.onResume();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        analytics.logEvent("main_activity2", null);
        // The in-app messaging trigger is fired with that name on every resume.
        FirebaseInAppMessaging.getInstance().triggerEvent("main_activity2");
    }
}
