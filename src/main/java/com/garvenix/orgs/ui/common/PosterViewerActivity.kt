/*
 * Full-screen poster viewer: the poster (EXTRA_URL) in a ZoomImageView, a spinner while it loads,
 * an error message with a retry button when it fails, and the poster's title (EXTRA_TITLE) as the
 * hint under the image once it shows. Save copies the cached image into a document the user picks:
 * saveAsCoroutine prepares the file and opens the picker, ActivityCallbacks kind 23 hands the
 * result to ExportTask, and LoadExportCoroutine reports the outcome while the screen is started.
 */
package com.garvenix.orgs.ui.common

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.handler.ActivityCallbacks
import app.jobs.BaseActivity
import app.ui2.ExportViewModel
import app.ui2.ImageLoadListener
import app.ui2.PosterViewerClickListener
import app.ui2.Stopped
import app.ui2.startCoroutine
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.garvenix.orgs.R
import kotlinx.coroutines.launch
import java.io.File

class PosterViewerActivity : BaseActivity() {

    var posterUrl: String = ""
    var posterTitle: String = ""

    lateinit var image: ZoomImageView
    lateinit var loading: ProgressBar
    lateinit var error: View
    lateinit var errorText: TextView
    lateinit var hint: TextView
    lateinit var saveButton: Button

    /** Set by ImageLoadListener: true once the poster is on screen. */
    var imageLoaded = false

    /** True from the save click until the document picker has answered; the buttons follow it. */
    var isExporting = false
        set(value) {
            field = value
            if (::saveButton.isInitialized) refreshState()
        }

    /** The prepared copy waiting for the picker's answer; deleted when it is not used. */
    var pendingExportFile: File? = null

    lateinit var exportModel: ExportViewModel
    lateinit var saveDocumentLauncher: ActivityResultLauncher<Intent>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        posterUrl = intent.getStringExtra(EXTRA_URL) ?: ""
        posterTitle = intent.getStringExtra(EXTRA_TITLE) ?: ""
        exportModel = ViewModelProvider(this)[ExportViewModel::class.java]
        saveDocumentLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityCallbacks(23, this)::onActivityResult
        )
        setContentView(buildViews())
        lifecycleScope.launch { startCoroutine() }
        loadPoster()
    }

    private fun buildViews(): View {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        image = ZoomImageView(this, null)
        image.contentDescription = posterTitle
        root.addView(image, FrameLayout.LayoutParams(match, match))

        loading = ProgressBar(this)
        root.addView(loading, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))

        errorText = TextView(this)
        errorText.setTextColor(Color.WHITE)
        errorText.gravity = Gravity.CENTER
        val retry = Button(this)
        retry.setText(R.string.retry)
        retry.setOnClickListener(PosterViewerClickListener(this, 1))
        val errorGroup = LinearLayout(this)
        errorGroup.orientation = LinearLayout.VERTICAL
        errorGroup.gravity = Gravity.CENTER
        errorGroup.addView(errorText)
        errorGroup.addView(retry)
        errorGroup.visibility = View.GONE
        error = errorGroup
        root.addView(errorGroup, FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER))

        hint = TextView(this)
        hint.setTextColor(Color.WHITE)
        hint.text = posterTitle
        hint.visibility = View.GONE
        root.addView(hint, FrameLayout.LayoutParams(wrap, wrap, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))

        val close = Button(this)
        close.setText(R.string.close)
        close.setOnClickListener(PosterViewerClickListener(this, 0))
        root.addView(close, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.START))

        saveButton = Button(this)
        saveButton.setText(R.string.download)
        saveButton.setOnClickListener(PosterViewerClickListener(this, 2))
        root.addView(saveButton, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        refreshState()
        return root
    }

    /** Loads the poster; ImageLoadListener kind 0 reports the result back here. */
    @Suppress("UNCHECKED_CAST")
    fun loadPoster() {
        imageLoaded = false
        error.visibility = View.GONE
        loading.visibility = View.VISIBLE
        refreshState()
        Glide.with(this)
            .load(posterUrl)
            .listener(ImageLoadListener(0, this) as RequestListener<Drawable>)
            .into(image)
    }

    /** The error view's button: loads the poster again after a failure. */
    fun handleAction() {
        if (!imageLoaded) {
            loadPoster()
        }
    }

    /** Shows or hides the progress bar around a save (ActivityCallbacks kind 23 ends it). */
    fun setLoading(show: Boolean) {
        loading.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun hideLoading() {
        loading.visibility = View.GONE
    }

    /** Save is offered only for a shown poster while no save is being prepared or written. */
    fun refreshState() {
        val writing = exportModel.exportState.value is Stopped
        saveButton.isEnabled = imageLoaded && !isExporting && !writing
        if (imageLoaded) {
            loading.visibility = if (isExporting || writing) View.VISIBLE else View.GONE
        }
    }

    fun discardPendingExport() {
        pendingExportFile?.delete()
        pendingExportFile = null
    }

    companion object {
        const val EXTRA_URL = "poster_url"
        const val EXTRA_TITLE = "poster_title"
    }
}
