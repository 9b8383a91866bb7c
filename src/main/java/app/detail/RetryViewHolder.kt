/*
 * Compact episode row of EpisodeAdapter (H root, I watched marker, J background, K label).
 */
package app.detail

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.internal.ads.xc

class RetryViewHolder(val adapter: EpisodeAdapter, val binding: xc) : RecyclerView.ViewHolder(binding.H as LinearLayout)
