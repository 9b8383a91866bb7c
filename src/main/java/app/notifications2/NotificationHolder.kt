package app.notifications2

import androidx.recyclerview.widget.RecyclerView
import app.databinding.NotificationRowBinding
import app.home.HomeSectionAdapter

/** One notification row (HomeSectionAdapter in notification mode). */
class NotificationHolder(val adapter: HomeSectionAdapter, val binding: NotificationRowBinding) :
    RecyclerView.ViewHolder(binding.root)
