/*
 * Serves as the click listener for two unrelated dialogs. Either secondary constructor stores its
 * arguments in the generic value slots, and onClick casts them back according to reflectionFlag.
 * Mode 0 forwards the auth form to AuthDialogs.submitForm, and mode 1 wraps a SubmitReviewAction
 * and hands it to AuthSession.requireSignIn. The slot order in each constructor and the casts in
 * onClick must change together, or the casts fail at click time.
 */
package app.auth

import kotlinx.coroutines.CoroutineScope
import android.view.View
import app.account.MultiTypeAdapter
import app.databinding.DetailScreenBinding
import app.databinding.ListenerRegistry
import app.detail.DetailCallbacks
import app.detail2.SubmitReviewAction
import app.sheet.ActionSheetDialog
import app.library.SessionState
import app.ui.ActivityBase
import com.garvenix.orgs.ui.detail.DetailActivity
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Handles button clicks in two dialogs:
 * - mode 0: submits the auth form.
 * - mode 1: requires sign-in, then submits a review.
 */
class DetailActionListener private constructor(
    private val reflectionFlag: Int,
    private val inProgress: BooleanRef,
    private val scope: CoroutineScope,
    private val onSuccess: ObjectRef<*>,
    private val dialog: ActionSheetDialog,
    private val username: String,
    private val value1: Any,
    private val value2: Any,
    private val value3: Any,
    private val value4: Any,
    private val value5: Any?,
    private val value6: Any
) : View.OnClickListener {

    /**
     * Mode 0 slots: value1 busyFlag, value2 errorFlag, value3 binding, value4 context, value5
     * onComplete, value6 state.
     */
    constructor(
        inProgress: BooleanRef,
        dialog: ActionSheetDialog,
        binding: ListenerRegistry,
        busyFlag: BooleanRef,
        context: ActivityBase,
        onSuccess: ObjectRef<*>,
        scope: CoroutineScope,
        username: String,
        errorFlag: BooleanRef,
        onComplete: (() -> Unit)?,
        state: SessionState
    ) : this(0, inProgress, scope, onSuccess, dialog, username, busyFlag, errorFlag, binding, context, onComplete, state)

    /**
     * Mode 1 slots: value1 context, value2 binding, value3 rating, value4 draft, value5
     * ratingLabels, value6 cacheKey.
     */
    constructor(
        binding: DetailScreenBinding,
        ratingLabels: DetailCallbacks,
        scope: CoroutineScope,
        cacheKey: MultiTypeAdapter,
        dialog: ActionSheetDialog,
        context: DetailActivity,
        username: String,
        inProgress: BooleanRef,
        rating: IntRef,
        onSuccess: ObjectRef<*>,
        draft: ObjectRef<*>
    ) : this(1, inProgress, scope, onSuccess, dialog, username, context, binding, rating, draft, ratingLabels, cacheKey)

    /**
     * The casts are unchecked because the slots are typed Any. value5 is the only nullable slot,
     * and in mode 0 it holds the optional onComplete callback.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(v: View) {
        when (reflectionFlag) {
            0 -> AuthDialogs.submitForm(
                inProgress, dialog, value3 as ListenerRegistry, value1 as BooleanRef, value4 as ActivityBase,
                onSuccess, scope, username, value2 as BooleanRef, value5 as (() -> Unit)?, value6 as SessionState
            )
            else -> {
                val activity = value1 as DetailActivity
                // The review action is passed to requireSignIn rather than run here, so that call
                // decides whether and when it runs.
                AuthSession.requireSignIn(activity, SubmitReviewAction(
                    value2 as DetailScreenBinding, value5 as DetailCallbacks, scope, value6 as MultiTypeAdapter,
                    dialog, activity, username, inProgress, value3 as IntRef, onSuccess, value4 as ObjectRef<*>
                ))
            }
        }
    }
}
