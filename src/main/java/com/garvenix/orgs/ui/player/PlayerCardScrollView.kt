/*
 * The player layout's card scroller (PlayerLayoutBinding names it): a vertical
 * ScrollView; no file calls a member of its own.
 */
package com.garvenix.orgs.ui.player

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class PlayerCardScrollView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs)
