/*
 * A full-screen notice shown while AppNetworkPolicy does not allow network use; it builds its
 * layout in code and keeps it current through updateStatus. onCreate must create statusMessage and
 * retryButton before calling updateStatus, then registers listener with AppNetworkPolicy, which
 * onDestroy removes again. updateStatus reads the policy status each time, finishes the screen
 * once the decision is ALLOW, and otherwise rewrites the message and the retry button.
 */
package com.garvenix.orgs.ui.network

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import base.BaseActivity
import callbacks.ClickHandler
import callbacks.RetryAction
import com.garvenix.orgs.R
import connectivity.AppNetworkPolicy
import connectivity.BlockReason
import connectivity.PolicyDecision
import connectivity.activeCheck
import connectivity.addListener
import connectivity.decision
import connectivity.removeListener
import connectivity.status
import policy.PolicyListener
import policy.ResultListener
import widgets.PolicyButton

class NetworkPolicyActivity : BaseActivity() {
    companion object {
        /**
         * Builds a new instance on each call, so no two children share one LayoutParams object.
         */
        @JvmStatic
        fun fullWidthParams(): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
    }

    /**
     * Nullable so that updateStatus returns early if it runs before onCreate has built the views.
     */
    var statusMessage: TextView? = null
    lateinit var retryButton: PolicyButton
    val listener = PolicyListener(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            // With right-to-left direction, the Gravity.START used by the Arabic texts aligns them
            // to the right edge.
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dpToPx(24), dpToPx(32), dpToPx(24), dpToPx(24))
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorGrey))
        }

        content.addView(TextView(this).apply {
            text = "المتابعة متوقفة مؤقتًا"
            textSize = 23f
            gravity = Gravity.START
            setTextColor(ContextCompat.getColor(context, R.color.textTabFocus))
        }, fullWidthParams())

        statusMessage = TextView(this).apply {
            textSize = 16f
            gravity = Gravity.START
            setPadding(0, dpToPx(20), 0, dpToPx(20))
            setTextColor(ContextCompat.getColor(context, R.color.textTabFocus))
            // A polite live region lets accessibility services announce the new text each time
            // updateStatus replaces it.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        content.addView(statusMessage, fullWidthParams())

        // Kept in a field because updateStatus enables, disables and relabels this button.
        retryButton = createButton(RetryAction(1), "إعادة الفحص")
        content.addView(retryButton, fullWidthParams())
        content.addView(createButton(PolicyListener(this, 1), "إعدادات الشبكة"), fullWidthParams())
        content.addView(createButton(PolicyListener(this, 2), "الدعم"), fullWidthParams())
        content.addView(createButton(PolicyListener(this, 3), "الخروج"), fullWidthParams())

        setContentView(ScrollView(this).apply {
            isFillViewport = true
            addView(content)
        })
        // Registered with this activity as lifecycle owner, so the callback is dropped when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, ResultListener(this, 0))
        AppNetworkPolicy.addListener(listener)
        updateStatus()
    }

    override fun onDestroy() {
        // Pairs with addListener in onCreate, so the policy keeps no reference to a destroyed
        // screen.
        AppNetworkPolicy.removeListener(listener)
        super.onDestroy()
    }

    /**
     * False, so the screen opts out of swipe-back.
     */
    override fun canSwipeBack(): Boolean = false

    fun createButton(action: () -> Unit, text: String): PolicyButton =
        PolicyButton(this, null).apply {
            setText(text)
            isAllCaps = false
            minHeight = dpToPx(48)
            // minHeight and minimumHeight are separate properties, so both are set to keep a 48dp
            // touch height.
            minimumHeight = dpToPx(48)
            isSingleLine = false
            setOnClickListener(ClickHandler(1, action))
        }

    /**
     * Rounds to the nearest pixel: at density 2.75, 24dp gives 66 + 0.5 = 66.5, which truncates to
     * 66.
     */
    fun dpToPx(value: Int): Int =
        (value * resources.displayMetrics.density + 0.5f).toInt()

    fun updateStatus() {
        val label = statusMessage ?: return
        // No work is done for a screen that is already closing.
        if (isFinishing || isDestroyed) return
        val status = AppNetworkPolicy.status
        // Once the policy allows traffic again, this screen closes itself.
        if (status.decision == PolicyDecision.ALLOW) {
            finish()
            return
        }

        // A null or blank host gives an empty line; otherwise the host sits between U+2066 and
        // U+2069 isolate marks, so a Latin host name keeps its own order inside the right-to-left
        // text.
        val hostLine = status.host.takeIf { !it.isNullOrBlank() }?.let {
            "\nالخادم: \u2066" + it + "\u2069"
        }.orEmpty()
        // The else branch covers every other reason; its text depends on whether a check is
        // running.
        val reasonText = when (status.reason) {
            BlockReason.PRIVATE_DNS ->
                "DNS الخاص المشفّر يعمل بخادم مخصص." + hostLine + "\nهذا إعداد DNS، ولا يثبت وجود مانع إعلانات. أعد DNS الخاص إلى الوضع التلقائي للمتابعة."
            BlockReason.SYSTEM_PROXY ->
                "تم رصد إعداد وكيل HTTP (Proxy) لهذه الشبكة." + hostLine + "\nالإعداد لا يثبت مرور كل الاتصالات عبر الوكيل. أوقف إعداد الوكيل للمتابعة وفق سياسة التطبيق."
            BlockReason.UNREVIEWED_VPN ->
                "اتصال VPN نشط لمسار التطبيق. اسم المزوّد غير متاح بشكل موثوق من أندرويد. أوقف الاتصال للمتابعة."
            BlockReason.VPN_BYPASS_WARNING ->
                "اتصال VPN نشط، لكن فحص الاتصال لم يؤكد مرور وجهة الفحص عبر Cloudflare WARP. قد يكون WARP يعمل مع استثناء هذه الوجهة ضمن Split Tunnel. راجع إعدادات WARP ثم أعد الفحص."
            else ->
                if (AppNetworkPolicy.activeCheck != null) {
                    "اتصال VPN نشط. جارٍ التحقق من مسار Cloudflare WARP؛ يستغرق الفحص بضع ثوانٍ."
                } else {
                    "اتصال VPN نشط. تعذّر التحقق من مسار Cloudflare WARP الآن؛ قد تكون هناك مشكلة اتصال أو مهلة أو تحقق TLS. اسم المزوّد غير متاح بشكل موثوق. أعد الفحص أو راجع إعدادات الشبكة."
                }
        }
        label.text = "$reasonText\n\nهذه حالة شبكة مؤقتة، وليست حظرًا على الحساب أو الجهاز."
        // While activeCheck is non-null, retry is disabled and shows the in-progress label; when
        // it is null, both are restored.
        retryButton.isEnabled = (AppNetworkPolicy.activeCheck != null).not()
        retryButton.text = if (AppNetworkPolicy.activeCheck != null) "جارٍ الفحص…" else "إعادة الفحص"
    }
}
