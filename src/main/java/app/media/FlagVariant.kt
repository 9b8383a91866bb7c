/*
 * Holds a family of small callback objects, each picking its behaviour from an integer index, plus
 * the routing that turns home-screen buttons into screens to open. getValue uses the index to
 * choose one flag to read and return. The companion builds the intent for QuickBrowseActivity,
 * serialising buttons to a JSON string. openHomeButton reuses that builder both for country
 * buttons and for any action it does not know. The codec methods query the platform
 * MediaCodecList, and logInstallResult turns numeric result codes into log text.
 */
package app.media

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecList
import android.util.Log
import app.artwork.ViewUtils
import app.catalog.ChipColorResolver
import app.codecs.CodecProbe
import app.flags.ValueSource
import app.graphics.ImageTarget
import app.images.BitmapListener
import app.jobs.BackPressedCallback
import app.jobs.BaseActivity
import app.player.PlayerCallback
import app.support.PreconditionUtils
import app.search.StringUtils
import com.google.android.gms.internal.measurement.I3_2
import com.google.android.gms.internal.measurement.J3_2
import com.google.android.gms.internal.measurement.K3_2
import com.google.android.gms.internal.measurement.L3_2
import com.google.android.gms.internal.measurement.N3
import com.google.android.gms.internal.measurement.O3_2
import com.google.android.gms.internal.measurement.Q3
import com.google.android.gms.internal.measurement.X3_2
import com.google.android.gms.internal.measurement.Y3_2
import com.google.android.gms.internal.measurement.Z3_2
import com.google.android.gms.internal.measurement.a4_2
import com.google.android.gms.internal.measurement.b3_2
import com.google.android.gms.internal.measurement.b4_2
import com.google.android.gms.internal.measurement.c4_2
import com.google.android.gms.internal.measurement.d3_2
import com.google.android.gms.internal.measurement.e3_2
import com.google.android.gms.internal.measurement.f3_2
import com.google.android.gms.internal.measurement.g3_2
import com.google.android.gms.internal.measurement.k3_2
import com.google.android.gms.internal.measurement.l3_2
import com.google.android.gms.internal.measurement.m3_2
import com.google.android.gms.internal.measurement.t3_2
import com.google.android.gms.internal.measurement.u3_2
import com.google.android.gms.internal.measurement.v3_2
import com.garvenix.orgs.data.model.CataloguePresentation
import com.garvenix.orgs.data.model.HomeButton
import com.garvenix.orgs.data.model.QuickBrowsePolicy
import com.garvenix.orgs.ui.account.AccountActivity
import com.garvenix.orgs.ui.account.ReportsActivity
import com.garvenix.orgs.ui.channel.LivePlayerFrame
import com.garvenix.orgs.ui.company.CompaniesActivity
import com.garvenix.orgs.ui.downloads.DownloadsActivity
import com.garvenix.orgs.ui.home.QuickBrowseActivity
import com.garvenix.orgs.ui.library.HistoryActivity
import com.garvenix.orgs.ui.library.MyListActivity
import com.garvenix.orgs.ui.search.SearchActivity
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * variantIndex is only read by getValue; every other method behaves the same for all indices.
 */
class FlagVariant(
    @JvmField val variantIndex: Int
) : ProgressSink, CodecProbe, ValueSource, BitmapListener {

    companion object {
        /**
         * Shared instances cover each index from 0 to 21 exactly once, so callers can use these
         * instead of building new ones.
         */
        @JvmField val variant0: FlagVariant = FlagVariant(0)
        @JvmField val variant20: FlagVariant = FlagVariant(20)
        @JvmField val variant11: FlagVariant = FlagVariant(11)
        @JvmField val variant9: FlagVariant = FlagVariant(9)
        @JvmField val variant3: FlagVariant = FlagVariant(3)
        @JvmField val variant10: FlagVariant = FlagVariant(10)
        @JvmField val variant4: FlagVariant = FlagVariant(4)
        @JvmField val variant16: FlagVariant = FlagVariant(16)
        @JvmField val variant5: FlagVariant = FlagVariant(5)
        @JvmField val variant7: FlagVariant = FlagVariant(7)
        @JvmField val variant8: FlagVariant = FlagVariant(8)
        @JvmField val variant6: FlagVariant = FlagVariant(6)
        @JvmField val variant13: FlagVariant = FlagVariant(13)
        @JvmField val variant1: FlagVariant = FlagVariant(1)
        @JvmField val variant2: FlagVariant = FlagVariant(2)
        @JvmField val variant18: FlagVariant = FlagVariant(18)
        @JvmField val variant17: FlagVariant = FlagVariant(17)
        @JvmField val variant14: FlagVariant = FlagVariant(14)
        @JvmField val variant19: FlagVariant = FlagVariant(19)
        @JvmField val variant12: FlagVariant = FlagVariant(12)
        @JvmField val variant15: FlagVariant = FlagVariant(15)
        @JvmField val variant21: FlagVariant = FlagVariant(21)

        /**
         * The button list is reduced to a JSON array string so it can travel as a single String
         * extra, and QuickBrowseActivity must parse the "items" extra back from that form.
         */
        @JvmStatic
        fun buildQuickBrowseIntent(
            context: Context,
            mode: String,
            title: String,
            buttons: List<HomeButton>,
            cardStyle: String
        ): Intent {
            // Only the buttons that QuickBrowsePolicy.items returns are written, in its order; an
            // empty result gives the string "[]".
            val buttonsJson = JSONArray()
            // org.json drops a key whose value is put as null, so a button with a missing field
            // yields an object without that key rather than one holding null.
            QuickBrowsePolicy.items(buttons).forEach { button ->
                buttonsJson.put(
                    JSONObject()
                        .put("id", button.id)
                        .put("label", button.label)
                        .put("icon", button.icon)
                        .put("action_type", button.actionType)
                        .put("action_value", button.actionValue)
                        .put(
                            "country_code",
                            button.countryCode
                        )
                )
            }
            // The title is passed through StringUtils.truncate with a limit of 512 before it goes
            // into the extras.
            return Intent(
                context,
                QuickBrowseActivity::class.java
            )
                .putExtra(
                    "mode",
                    mode
                )
                .putExtra(
                    "title",
                    StringUtils.truncate(512, title)
                )
                .putExtra(
                    "items",
                    buttonsJson.toString()
                )
                .putExtra(
                    "style",
                    if (cardStyle == "outlined") "outlined" else "quiet"
                )
        }
    }

    /**
     * Instances built this way get index 22, which matches no numbered branch in getValue and so
     * takes its else branch.
     */
    constructor(
        activity: BaseActivity,
        frame: LivePlayerFrame?,
        callback: PlayerCallback?
    ) : this(22) {
        // Hooks back presses of the activity to this instance.
        val backCallback = BackPressedCallback(1, this)
        // Registration happens during construction, so the instance starts receiving back presses
        // as soon as it exists.
        activity.onBackPressedDispatcher.addCallback(activity, backCallback)
    }

    // Reads the measurement flag selected by variantIndex.
    override fun value(): Any? {
        // Each branch evaluates two expressions, and only the last one becomes the returned value.
        return when (variantIndex) {
            0 -> {
                b3_2.I.get()
                d3_2.G.b() as Long
            }
            1 -> {
                L3_2.I.get()
                N3.f.b() as String?
            }
            2 -> {
                L3_2.I.get()
                N3.b.b() as Long
            }
            3 -> {
                // Long.toInt keeps only the low 32 bits, so a stored value of 4294967301 would
                // come back as 5.
                b3_2.I.get()
                (d3_2.s.b() as Long).toInt()
            }
            4 -> {
                b3_2.I.get()
                (d3_2.d.b() as Long).toInt()
            }
            5 -> {
                b3_2.I.get()
                (d3_2.j0.b() as Long).toInt()
            }
            6 -> {
                b3_2.I.get()
                d3_2.c0.b() as String?
            }
            7 -> {
                b3_2.I.get()
                d3_2.j.b() as Long
            }
            8 -> {
                b3_2.I.get()
                d3_2.k.b() as String?
            }
            9 -> {
                b3_2.I.get()
                d3_2.Z.b() as Long
            }
            10 -> {
                b3_2.I.get()
                (d3_2.w.b() as Long).toInt()
            }
            11 -> {
                b3_2.I.get()
                d3_2.C.b() as Boolean
            }
            12 -> {
                // The as casts throw ClassCastException if the held object is not of the named
                // type, before the flag itself is read.
                t3_2.I.H.H as u3_2
                v3_2.a.b() as Boolean
            }
            13 -> {
                I3_2.I.H.H as J3_2
                K3_2.a.b() as Boolean
            }
            14 -> {
                e3_2.I.H.H as f3_2
                (g3_2.a.b() as Long).toInt()
            }
            15 -> {
                X3_2.I.H.H as Y3_2
                Z3_2.a.b() as Boolean
            }
            16 -> {
                b3_2.I.get()
                (d3_2.m0.b() as Long).toInt()
            }
            17 -> {
                O3_2.I.get()
                Q3.g.b() as Boolean
            }
            18 -> {
                k3_2.I.H.H as l3_2
                m3_2.b.b() as Boolean
            }
            19 -> {
                O3_2.I.get()
                Q3.d.b() as Boolean
            }
            20 -> {
                b3_2.I.get()
                d3_2.a.b() as Long
            }
            else -> {
                // Index 21 from the companion and index 22 from the secondary constructor both end
                // up here.
                a4_2.I.H.H as b4_2
                c4_2.a.b() as Boolean
            }
        }
    }

    /**
     * Intentionally a no-op for every index; a delivered bitmap is neither kept nor released here.
     */
    override fun onBitmapReady(
        target: ImageTarget?,
        bitmap: Bitmap?
    ) {
    }

    /**
     * MediaCodecList.getCodecInfoAt throws IllegalArgumentException for an index outside 0 until
     * getCodecCount().
     */
    override fun getCodecInfo(index: Int): MediaCodecInfo {
        return MediaCodecList.getCodecInfoAt(index)
    }

    // Only failures are logged, with their exception.
    override fun logInstallResult(
        resultCode: Int,
        data: Serializable?
    ) {
        // Codes 3 to 5 get names but are never logged, while 9 and any unlisted code map to an
        // empty string.
        val resultString = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }

        // Only 6, 7 and 8 count as failures, so a call with code 1 builds its name and then
        // returns silently. When data is null, Log.e writes the message without a stack trace.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", resultString, data as Throwable?)
        }
    }

    override fun isFormatSupported(
        feature: String?,
        codecCapabilities: CodecCapabilities?
    ): Boolean {
        // Always false, whatever feature or capabilities are passed.
        return false
    }

    override fun getCodecCount(): Int {
        return MediaCodecList.getCodecCount()
    }

    override fun isSecureAvcSupported(
        feature: String?,
        mimeType: String?,
        codecCapabilities: CodecCapabilities?
    ): Boolean {
        // The capabilities are ignored, and both strings must match exactly, so
        // ("secure-playback", "video/hevc") gives false. Putting the literal first makes a null
        // argument compare as false instead of throwing.
        return "secure-playback" == feature && "video/avc" == mimeType
    }

    /**
     * Always false, so the feature is never reported as disabled by this class.
     */
    override fun isFeatureDisabled(): Boolean {
        return false
    }

    /**
     * Uses only its arguments and the classes it calls, never variantIndex, so any instance routes
     * buttons the same way.
     */
    fun openHomeButton(context: Context, item: HomeButton) {
        // A button that QuickBrowsePolicy.normalize rejects with null opens nothing, and every
        // later step works on the normalized copy.
        val button = QuickBrowsePolicy.normalize(item) ?: return
        // The title is computed once before branching because the country, wrestling and fallback
        // routes all show it.
        val title = CataloguePresentation.country(button.label, button.countryCode)
        // For link buttons actionValue is handed to ViewUtils.openUrl as the address, and no
        // intent is started here.
        if (button.actionType == "link") {
            ViewUtils.openUrl(context, button.actionValue)
            return
        }
        // Country buttons open the quick-browse screen in "country" mode with an empty item list,
        // and the country itself travels in a separate "country" extra.
        if (button.actionType == "country") {
            context.startActivity(
                buildQuickBrowseIntent(
                    context,
                    "country",
                    title,
                    emptyList(),
                    "quiet"
                )
                    .putExtra(
                        "country",
                        button.actionValue
                    )
            )
            return
        }
        // From here the choice rests on actionValue, not actionType, so any type other than "link"
        // or "country" is routed by its value alone.
        val intent = when (button.actionValue) {
            "search" -> Intent(
                context,
                SearchActivity::class.java
            )

            "history" -> Intent(
                context,
                HistoryActivity::class.java
            )

            "my_list" -> Intent(
                context,
                MyListActivity::class.java
            )

            "downloads" -> Intent(
                context,
                DownloadsActivity::class.java
            )

            "account" -> Intent(
                context,
                AccountActivity::class.java
            )

            "companies" -> Intent(
                context,
                CompaniesActivity::class.java
            )

            "wrestling" -> {
                // Wrestling is opened as a catalogue section through ChipColorResolver rather than
                // a dedicated activity, with fixed "poster", "wrestling" and "created" arguments.
                ChipColorResolver.sectionIntent(
                    context,
                    title,
                    "poster",
                    "wrestling",
                    "created"
                )
            }

            "reports" -> Intent(
                context,
                ReportsActivity::class.java
            )

            "support" -> {
                // The support intent is built by PreconditionUtils from the context alone; the
                // button's title is not passed.
                PreconditionUtils.supportIntent(context as android.app.Activity)
            }

            else -> {
                // Unknown values become the quick-browse mode, so actionValue "trending" opens
                // QuickBrowseActivity with mode "trending", no items and the "quiet" style.
                buildQuickBrowseIntent(
                    context,
                    button.actionValue,
                    title,
                    emptyList(),
                    "quiet"
                )
            }
        }
        // Every non-link, non-country route ends here with a single startActivity call on the
        // given context.
        context.startActivity(intent)
    }

    /**
     * Empty for every index; readiness triggers no work.
     */
    override fun onReady() {
    }
}
