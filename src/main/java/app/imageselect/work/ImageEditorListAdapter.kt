package app.imageselect.work

import H7.F_2
import J.l_2
import android.content.res.Resources
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.click.ClickUtils
import app.imageselect.binding.ListItemImageeditorGalleryBinding
import app.imageselect.model.MediaItem2
import app.ui.AppUtils
import co.kr.garrera.android.imageselect.view.RoundedImageView
import com.bumptech.glide.c_2
import com.squareup.picasso.PicassoProvider
import j1.G_2
import j1.e0_2
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Thumbnail grid adapter. Item count and binding read the differ's current list, not the list
 * passed to submitList.
 */
class ImageEditorListAdapter : G_2() {

    val differ: j1.d_2

    init {
        val listListener = j1.B_2(this)
        val updateCallback = h1.c_2(4, this)
        // Shared background executor for diffing, created once
        synchronized(j1.b_2.a) {
            // Checked under the lock, so every adapter instance shares one two-thread diff
            // executor.
            if (j1.b_2.b == null) {
                j1.b_2.b = Executors.newFixedThreadPool(2)
            }
        }
        val diffExecutor = j1.b_2.b
        val config = e3.C_2(diffExecutor)
        differ = j1.d_2(updateCallback, config)
        differ.d.add(listListener)
    }

    override fun a(): Int = differ.f.size

    override fun c(holder: e0_2, position: Int) {

        holder as ThumbnailViewHolder
        // Both casts throw ClassCastException if another holder or item type reaches this adapter.
        val item = differ.f[position] as MediaItem2
        val onMediaItemClick =
            rootClickListener
        // Listeners are captured once per bind, so a later listener change only reaches rows bound
        // afterwards.
        val onMediaButtonClick =
            frameClickListener

        // Lazily create the shared image loader instance
        if (H7.u_2.j == null) {
            synchronized(H7.u_2::class.java) {
                // A second null check inside the lock stops two threads from each building an
                // instance.
                if (H7.u_2.j == null) {
                    val providerContext = PicassoProvider.a
                        ?: throw IllegalStateException("context == null")
                    val applicationContext = providerContext.applicationContext
                    val downloader = n2.d_2(applicationContext)
                    val cache = n2.c_2(applicationContext)
                    val executor = H7.x_2(
                        3, 3, 0L, TimeUnit.MILLISECONDS,
                        PriorityBlockingQueue(), F_2(0)
                    )
                    val stats = H7.D_2(cache)
                    val dispatcher = H7.k_2(applicationContext, executor, H7.u_2.i, downloader, cache, stats)
                    H7.u_2.j = H7.u_2(applicationContext, dispatcher, cache, stats)
                }
            }
        }
        val picasso = H7.u_2.j
        val path = item.uri
        val request: H7.A_2
        if (path == null) {
            request = H7.A_2(picasso, null)
        } else {
            // A null path is passed on as a null Uri; a blank path throws instead.
            if (path.trim().isEmpty()) {
                throw IllegalArgumentException("Path must not be empty.")
            }
            request = H7.A_2(picasso, Uri.parse(path))
        }
        request.c = true
        request.d = true
        val requestBuilder = request.b
        requestBuilder.d = true
        requestBuilder.e = 17
        request.a(holder.binding.thumbnail as RoundedImageView)

        c_2.i0(holder.binding.durationText as AppCompatTextView, item.isSelected)
        val durationText = holder.binding.durationText as AppCompatTextView
        val context = durationText.context
        val durationMs = item.durationMs
        val format = context.getString(2131886271)
        val msPerMinute = 60000L
        // Minutes and leftover seconds, e.g. 125000 ms gives 2 and 5.
        durationText.text = String.format(
            format,
            durationMs / msPerMinute,
            durationMs % msPerMinute / 1000
        )
        c_2.i0(holder.binding.videoIcon as AppCompatImageView, item.isHighlighted())
        val coloredText = holder.binding.durationText as AppCompatTextView
        // A highlighted item switches text colour, typeface and video icon visibility together.
        val colorRes = if (item.isHighlighted()) 2131099789 else 2131099791
        coloredText.setTextColor(coloredText.context.getColor(colorRes))
        val typeface = l_2.b(
            (holder.binding.durationText as AppCompatTextView).context,
            if (item.isHighlighted()) 2131296256 else 2131296257
        )
        (holder.binding.durationText as AppCompatTextView).typeface = typeface
        (holder.binding.container as ConstraintLayout).isSelected = item.isChecked
        ClickUtils.setOnClick(holder.binding.selectButton as FrameLayout) {
            onMediaButtonClick?.invoke(item)
        }
        val root = holder.binding.root as ConstraintLayout
        ClickUtils.setOnClick(root) {
            onMediaItemClick?.invoke(item)
        }
    }

    override fun d(parent: ViewGroup): e0_2 {
        val view = LayoutInflater.from(parent.context).inflate(2131558483, parent, false)
        // missingId always holds the ID being looked up, so the exception names the first absent
        // child.
        var missingId = 2131362133
        val selectButton = AppUtils.findChildViewById(view, 2131362133) as FrameLayout?
        if (selectButton != null) {
            missingId = 2131362410
            val container = AppUtils.findChildViewById(view, 2131362410) as ConstraintLayout?
            if (container != null) {
                missingId = 2131362411
                val thumbnail = AppUtils.findChildViewById(view, 2131362411) as RoundedImageView?
                if (thumbnail != null) {
                    missingId = 2131362445
                    val durationText = AppUtils.findChildViewById(view, 2131362445) as AppCompatTextView?
                    if (durationText != null) {
                        missingId = 2131362466
                        val videoIcon = AppUtils.findChildViewById(view, 2131362466) as AppCompatImageView?
                        if (videoIcon != null) {
                            val binding = ListItemImageeditorGalleryBinding(
                                view as ConstraintLayout,
                                selectButton,
                                container,
                                thumbnail,
                                durationText,
                                videoIcon
                            )
                            return ThumbnailViewHolder(
                                binding
                            ).apply {
                                (this.binding.thumbnail as RoundedImageView)
                                    .setCornerRadius(
                                        5f * Resources.getSystem().displayMetrics.density
                                    )
                            }
                        }
                    }
                }
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }

    fun submitList(newList: ArrayList<MediaItem2>) {
        val listDiffer = differ
        // The counter rises on every call, even when the same list returns early; the diff task
        // gets the new value.
        val generation = ++listDiffer.g
        val oldList = listDiffer.e
        if (newList === oldList) {
            return
        }
        // The first list is published directly, with no background diff.
        if (oldList == null) {
            listDiffer.e = newList
            listDiffer.f = Collections.unmodifiableList(newList)
            listDiffer.a.i(0, newList.size)
            listDiffer.a()
            return
        }
        (listDiffer.b.a as ExecutorService).execute(Q1.g_2(listDiffer, oldList, newList, generation))
    }

    var frameClickListener: n2.d_2? = null
    var rootClickListener: n2.c_2? = null
}
