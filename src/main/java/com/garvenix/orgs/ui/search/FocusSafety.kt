/*
 * Before an animated update replaces the rows, the search list lets go of the focus a row of the
 * old list holds, so focus does not stay on a row that is about to be detached.
 */
package com.garvenix.orgs.ui.search

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView

fun FocusSafeRecyclerView.resetFocusSafety() {
    focusedChild?.clearFocus()
}
