/*
 * Shows one actor's profile from the values passed in the launching intent and pages that actor's
 * credits into a poster grid. onCreate builds the view binding by hand and fills the name, the
 * avatar or initials, a one-line summary, a table of facts and a bio directly from the intent
 * extras, then calls loadActor. loadActor fetches the full credit list once into movies and resets
 * loadedCount. loadNextPage then hands the adapter slices of at most 30 items, both after that
 * fetch and whenever the scroll view nears its bottom. Swipe refresh and fallbackAction both rerun
 * loadActor.
 */
package com.garvenix.orgs.ui.actor

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import app.jobs.BaseActivity
import app.databinding.ActorProfileBinding
import com.google.android.material.imageview.ShapeableImageView
import com.garvenix.orgs.R
import com.garvenix.orgs.data.actorBundle
import com.garvenix.orgs.ui.common.FocusSafeRecyclerView
import com.garvenix.orgs.data.model.Poster
import app.jobs.ActivityLauncher.openPoster as openMedia
import kotlinx.coroutines.launch
import app.artwork.MediaUtils
import app.artwork.ViewUtils
import app.artwork.ViewUtils.attachSwipeRefresh
import app.artwork.ViewUtils.bindAvatarPlaceholder
import app.ui2.AnchoredOverlays
import app.ui2.clearPendingAction
import app.ui2.PosterGridAdapter
import app.ui2.UiUtils

class ActorActivity : BaseActivity() {

    lateinit var binding: ActorProfileBinding

    /**
     * Full credit list from the last fetch. loadNextPage only reads slices of it, and while it is
     * empty loadActor shows the progress overlay.
     */
    var movies: List<Poster> = emptyList()
    var actorId: String = ""
    /**
     * Number of credits already handed to creditsAdapter. It stays between 0 and movies.size and
     * is reset to 0 each time movies is replaced.
     */
    var loadedCount = 0

    companion object {
        const val INITIAL_VALUE = 0
    }

    /**
     * Tapping a poster opens that item through openMedia, with this activity as the context.
     */
    val creditsAdapter = PosterGridAdapter(null) { item -> openMedia(this, item) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated without a parent. Every child lookup below must succeed, or onCreate throws
        // before setContentView is reached.
        val root = layoutInflater.inflate(2131558429, null, false)
        // A required child that is absent aborts with its resource name
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(id))
        val avatar = ViewBindings.findChildViewById<ShapeableImageView>(root, 2131361898) ?: missing(2131361898)
        val initials = ViewBindings.findChildViewById<TextView>(root, 2131361900) ?: missing(2131361900)
        val meta = ViewBindings.findChildViewById<TextView>(root, 2131361901) ?: missing(2131361901)
        val name = ViewBindings.findChildViewById<TextView>(root, 2131361902) ?: missing(2131361902)
        val bioContainer = ViewBindings.findChildViewById<LinearLayout>(root, 2131362038) ?: missing(2131362038)
        val bioText = ViewBindings.findChildViewById<TextView>(root, 2131362039) ?: missing(2131362039)
        val backButton = ViewBindings.findChildViewById<ImageView>(root, 2131362067) ?: missing(2131362067)
        val errorView = ViewBindings.findChildViewById<TextView>(root, 2131362411) ?: missing(2131362411)
        val progressBar = ViewBindings.findChildViewById<ProgressBar>(root, 2131362723) ?: missing(2131362723)
        val detailsContainer = ViewBindings.findChildViewById<LinearLayout>(root, 2131363034) ?: missing(2131363034)
        val scrollView = ViewBindings.findChildViewById<NestedScrollView>(root, 2131363141) ?: missing(2131363141)
        val creditsTitle = ViewBindings.findChildViewById<TextView>(root, 2131363588) ?: missing(2131363588)
        val creditsList = ViewBindings.findChildViewById<FocusSafeRecyclerView>(root, 2131363589) ?: missing(2131363589)
        // Arguments are positional in the order ActorProfileBinding declares them. Swapping two views
        // of the same type would still compile but would bind the wrong widget.
        binding = ActorProfileBinding(
            root as FrameLayout, avatar, initials, meta, name, bioContainer, bioText, backButton,
            errorView, progressBar, detailsContainer, scrollView, creditsTitle, creditsList
        )
        setContentView(binding.root)

        // Both refresh paths refetch the whole credit list instead of loading the next slice.
        fallbackAction = { loadActor() }
        attachSwipeRefresh(this) { loadActor() }

        // A missing extra becomes an empty id, which loadActor treats as an error and does not
        // fetch.
        actorId = intent?.getStringExtra("actor_id").orEmpty()
        val actorName = intent?.getStringExtra("actor_name").orEmpty()
        // Blank initials fall back to the full name, so bindAvatarPlaceholder receives the name
        // instead.
        val actorInitials = intent?.getStringExtra("actor_initials").orEmpty().ifBlank { actorName }
        val actorPhoto = intent?.getStringExtra("actor_image").orEmpty()
        val actorBio = intent?.getStringExtra("actor_bio").orEmpty()
        val place = intent?.getStringExtra("actor_place").orEmpty()
        val born = intent?.getStringExtra("actor_born").orEmpty()
        val height = intent?.getStringExtra("actor_height").orEmpty()
        val character = intent?.getStringExtra("actor_role").orEmpty()

        binding.backButton.setOnClickListener { finish() }

        binding.name.text = actorName.ifBlank { getString(R.string.cast) }
        // For a placeholder photo the image is made INVISIBLE rather than GONE, so it keeps its
        // layout space while the initials view is shown.
        if (MediaUtils.isPlaceholderUrl(actorPhoto)) {
            binding.avatar.visibility = View.INVISIBLE
            bindAvatarPlaceholder(binding.initials, actorInitials)
            binding.initials.visibility = View.VISIBLE
        } else {
            binding.avatar.visibility = View.VISIBLE
            MediaUtils.loadThumbnail(binding.avatar, actorPhoto)
        }

        // Blank parts drop out before the join. For example, role "Lead", born "" and height "180
        // cm" give "Lead · 180 cm". If all three are blank the result is an empty string, which
        // hides the view on the next line.
        binding.meta.text = listOfNotNull(
            character.trim().takeIf { it.isNotBlank() },
            born.trim().takeIf { it.isNotBlank() },
            height.trim().takeIf { it.isNotBlank() }
        ).joinToString(" · ")
        ViewUtils.setVisible(binding.meta, binding.meta.text.isNotBlank())

        // Label and value pairs in the fixed order born, place, height, keeping only those with a
        // non-blank value. Unlike the summary line, these values are not trimmed.
        val facts = listOf(
            getString(R.string.born) to born,
            getString(R.string.place) to place,
            getString(R.string.height) to height
        ).filter { it.second.isNotBlank() }

        // Cleared first so the rows built below are the only children. The container is hidden
        // when no fact passes the filter.
        binding.detailsContainer.removeAllViews()
        ViewUtils.setVisible(binding.detailsContainer, facts.isNotEmpty())
        facts.forEachIndexed { index, (label, value) ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // Every row after the first gets 10dp of top spacing, converted to pixels by
                // screen density. For example, a density of 2.0 gives 20px.
                if (index > 0) setPadding(0, (10 * resources.displayMetrics.density).toInt(), 0, 0)
            }
            val labelView = TextView(this).apply {
                text = label
                setTextColor(ContextCompat.getColor(this@ActorActivity, 2131100503))
                textSize = 12.5f
                // Zero width with weight 1 lets the label take the remaining width of the row,
                // which pushes the value to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val valueView = TextView(this).apply {
                text = value
                setTextColor(ContextCompat.getColor(this@ActorActivity, 2131100505))
                textSize = 13f
                // Keeps the current typeface family and only adds bold.
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            }
            row.addView(labelView)
            row.addView(valueView)
            binding.detailsContainer.addView(row)
        }

        // A blank bio hides the whole bio block, although the text is still assigned.
        ViewUtils.setVisible(binding.bioContainer, actorBio.isNotBlank())
        binding.bioText.text = actorBio

        val columns = ViewUtils.gridColumns(this)
        UiUtils.setupGridAdapter(binding.creditsList, creditsAdapter, columns)
        binding.scrollView.setOnScrollChangeListener(
            androidx.core.widget.NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
                val child = binding.scrollView.getChildAt(0) ?: return@OnScrollChangeListener
                // Pixels between the bottom edge of the content and the visible bottom of the
                // scroll view. For example, content bottom 3000, height 1800 and scrollY 1050 give
                // 150, which requests the next slice. This listener runs on every scroll step, and
                // loadNextPage returns at once when every credit is already shown.
                val diff = child.bottom - (binding.scrollView.height + scrollY)
                if (diff <= 200) {
                    loadNextPage()
                }
            }
        )

        loadActor()
    }

    fun loadActor() {
        // Clears any pending action on the root before each attempt.
        clearPendingAction(binding.root)
        // With no id there is nothing to fetch. The error text is shown, and the swipe spinner is
        // stopped if one is found in the content view.
        if (actorId.isBlank()) {
            binding.errorView.visibility = View.VISIBLE
            findViewById<ViewGroup>(android.R.id.content)
                ?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(
                    com.garvenix.orgs.R.id.swipeRefresher
                )
                ?.isRefreshing = false
            return
        }
        // The progress overlay appears only while no credits are held, so a refresh keeps the
        // current credits visible.
        if (movies.isEmpty()) {
            AnchoredOverlays.setAnchorOverlay(4, binding.progressBar, true)
        }

        // The fetch runs in lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            // Only the credits of the returned bundle are used here.
            val season = actorBundle(actorId, null)
            movies = season.credits
            AnchoredOverlays.setAnchorOverlay(4, binding.progressBar, false)

            // Reset before the first slice so that loadNextPage starts from index 0 of the new
            // list.
            loadedCount = 0
            creditsAdapter.replacePosters(emptyList())
            loadNextPage()
        }
    }

    fun loadNextPage() {
        // When nothing is left, including when the list is empty, it returns without touching the
        // adapter.
        if (loadedCount >= movies.size) return
        // Slices are at most 30 long. For example, 75 credits arrive as 0–30, 30–60 and 60–75.
        val end = minOf(loadedCount + 30, movies.size)
        val batch = movies.subList(loadedCount, end)
        creditsAdapter.appendPosters(batch)
        loadedCount = end
    }
}
