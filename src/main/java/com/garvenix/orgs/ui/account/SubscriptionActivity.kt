/*
 * Subscription page (AccountActivity's subscription row, the account menu). It shows the current
 * plan and the plan list: SubscriptionLoader fetches both for the session generation at hand and
 * hands them to showPlans. Picking a plan opens the checkout page in a browser (CheckoutLauncher);
 * the verify button asks the server whether a payment arrived (PurchaseResultHandler). Nothing here
 * grants a plan: only the server's subscription state does.
 */
package com.garvenix.orgs.ui.account

import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.account.AdsToggleHandler
import app.account.PlansFetcher
import app.account.PurchaseResultHandler
import app.account.SubscriptionClickListener
import app.account.SubscriptionLoader
import app.account.SubscriptionToggleListener
import app.jobs.BaseActivity
import app.library.SessionStore
import app.subscription.CheckoutLauncher
import com.garvenix.orgs.R
import com.garvenix.orgs.data.model.SubscriptionMe
import com.garvenix.orgs.data.model.SubscriptionPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubscriptionActivity : BaseActivity() {

    /** The page's views, bound once in onCreate. */
    class Binding(val root: LinearLayout) {
        val planText: TextView = ViewCompat.requireViewById(root, R.id.subscriptionPlanText)
        val loadingText: TextView = ViewCompat.requireViewById(root, R.id.subscriptionLoadingText)
        val adsSwitch: Switch = ViewCompat.requireViewById(root, R.id.subscriptionAdsSwitch)
        val plansList: LinearLayout = ViewCompat.requireViewById(root, R.id.subscriptionPlansList)
        val couponRow: LinearLayout = ViewCompat.requireViewById(root, R.id.subscriptionCouponRow)
        val codeInput: EditText = ViewCompat.requireViewById(root, R.id.subscriptionCodeInput)
        val submitButton: Button = ViewCompat.requireViewById(root, R.id.subscriptionSubmitButton)
        val buyButton: Button = ViewCompat.requireViewById(root, R.id.subscriptionBuyButton)
        val verifyPaymentButton: Button = ViewCompat.requireViewById(root, R.id.subscriptionVerifyButton)
    }

    lateinit var binding: Binding

    /** The last subscription state the server gave; kept when a later fetch fails. */
    var currentSubscription: SubscriptionMe? = null
    var isLoading = false
    /** Set when the session changed during a load, so the loader starts one more. */
    var reloadPending = false
    var ignoreSwitchChange = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = Binding(layoutInflater.inflate(R.layout.activity_subscription, null, false) as LinearLayout)
        setContentView(binding.root)
        ActivityCompat.requireViewById<View>(this, R.id.accountBackButton).setOnClickListener { finish() }
        binding.verifyPaymentButton.setOnClickListener {
            // Re-enabled by PurchaseResultHandler once the server answered.
            it.isEnabled = false
            lifecycleScope.launch { PurchaseResultHandler(this@SubscriptionActivity) }
        }
        // The code box's submit redeems the typed code, the buy button buys (SubscriptionClickListener).
        binding.submitButton.setOnClickListener(SubscriptionClickListener(this, 2))
        binding.buyButton.setOnClickListener(SubscriptionClickListener(this, 1))
        // User toggles of the ads switch go to SubscriptionToggleListener kind 0.
        binding.adsSwitch.setOnCheckedChangeListener(SubscriptionToggleListener(0, this))
        loadSubscription()
    }

    // The names SubscriptionToggleListener (kind 0, the ads switch) uses: a switch change made by
    // the screen itself is no user toggle, and a user toggle goes to the server.
    val busy: Boolean get() = ignoreSwitchChange

    suspend fun applyTier(adsOff: Boolean) = AdsToggleHandler(this, adsOff)

    /** Starts one load unless one is running. */
    fun loadSubscription() {
        if (isLoading) return
        isLoading = true
        binding.loadingText.visibility = View.VISIBLE
        val generation = SessionStore.sessionGeneration
        lifecycleScope.launch { SubscriptionLoader(generation, this@SubscriptionActivity) }
    }

    /**
     * The buy button's purchase (SubscriptionClickListener kind 1): the checkout page takes the
     * payment; true once the server says a payment arrived.
     */
    suspend fun buyToken(): Boolean =
        CheckoutLauncher.openCheckout(this) && withContext(Dispatchers.IO) { PlansFetcher() }

    /** After a purchase the page shows the server's new state. */
    fun dispatchTokenApply() = refreshStatus()

    fun refresh() = loadSubscription()

    fun refreshStatus() = loadSubscription()

    /** Opens the checkout page of the plan; the page itself takes the payment. */
    fun selectPlan(plan: SubscriptionPlan) {
        CheckoutLauncher.openCheckout(this, plan.id)
    }

    companion object {
        const val DEFAULT_VALUE = 0

        /** The plan line reads the plan's name only while the subscription is active. */
        fun showPlans(activity: SubscriptionActivity, me: SubscriptionMe?, plans: List<SubscriptionPlan>) {
            val binding = activity.binding
            binding.loadingText.visibility = View.GONE
            val active = me?.subscription?.active == true
            binding.planText.text = if (active) {
                activity.getString(R.string.current_plan_menu_format, me!!.subscription.plan_name)
            } else {
                activity.getString(R.string.no_active_subscription)
            }
            binding.plansList.removeAllViews()
            plans.forEach { plan ->
                val row = TextView(activity)
                row.text = plan.name + " · " + plan.priceText
                row.setPadding(0, 24, 0, 24)
                row.setOnClickListener { activity.selectPlan(plan) }
                binding.plansList.addView(row)
            }
        }
    }
}
