/*
 * The network policy screen's buttons: plain app-compat buttons made in code.
 */
package widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class PolicyButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
