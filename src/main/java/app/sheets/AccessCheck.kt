/*
 * The gate of clicks that need an account (CommentClickHandler kind 5): a click is blocked while
 * no user is signed in.
 */
package app.sheets

import android.content.Context
import app.library.SessionStore

object AccessCheck {
    fun isBlocked(context: Context): Boolean = !SessionStore.isLoggedIn()
}
