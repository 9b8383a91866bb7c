/*
 * The account screen's small prompts: a yes/cancel question (the sign-out confirmation) and a
 * short toast of a string resource.
 */
package com.garvenix.orgs.ui.account

import android.app.Activity
import androidx.annotation.StringRes
import app.artwork.ViewUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** Asks message under title; positiveButton runs onAlertResult, cancelling runs onCancelListener. */
fun Activity.showAlert(
    @StringRes title: Int,
    @StringRes message: Int,
    @StringRes positiveButton: Int,
    onCancelListener: () -> Unit,
    onAlertResult: () -> Unit,
) {
    if (isFinishing || isDestroyed) return
    MaterialAlertDialogBuilder(this)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(positiveButton) { _, _ -> onAlertResult() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> onCancelListener() }
        .setOnCancelListener { onCancelListener() }
        .show()
}

fun Activity.showToast(@StringRes text: Int) = ViewUtils.showToast(this, getString(text))
