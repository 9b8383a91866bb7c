/*
 * Holds a toggle's icon view; DispatchClickListener kind 24 mirrors the shared checked flag in the
 * icon's selected state.
 */
package app.widgets

import android.view.View

class IconHolder(val icon: View)
