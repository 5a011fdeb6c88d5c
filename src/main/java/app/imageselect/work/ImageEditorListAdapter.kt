/*
 * Shows a list of PickedMedia as thumbnail rows in a RecyclerView. Callers pass new lists to
 * submitList, which hands them to an AsyncListDiffer that matches rows by uuid, compares them with
 * ==, and posts the changes to this adapter. onCreateViewHolder inflates the row layout and builds
 * its binding by hand, failing with the id of the first missing child. onBindViewHolder loads the
 * thumbnail with Glide, formats the duration, styles highlighted items and sends throttled clicks
 * to two listeners the caller sets.
 */
package app.imageselect.work

import android.content.res.Resources
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import click.ClickUtils
import co.kr.garrera.android.R
import app.imageselect.binding.ListItemImageeditorGalleryBinding
import app.imageselect.model.PickedMedia
import app.ui.AppUtils
import co.kr.garrera.android.imageselect.view.RoundedImageView
import com.bumptech.glide.Glide

/**
 * Thumbnail strip adapter. Item count and binding read the differ's current list, not the list
 * passed to submitList.
 */
class ImageEditorListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Two items with the same uuid are treated as the same row, and that row is rebound only when
     * == reports a change, so an unchanged item keeps its view.
     */
    val differ = AsyncListDiffer(this, object : DiffUtil.ItemCallback<PickedMedia>() {
        override fun areItemsTheSame(oldItem: PickedMedia, newItem: PickedMedia) = oldItem.uuid == newItem.uuid
        override fun areContentsTheSame(oldItem: PickedMedia, newItem: PickedMedia) = oldItem == newItem
    })

    override fun getItemCount(): Int = differ.currentList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        holder as ThumbnailViewHolder
        // The cast throws ClassCastException if another holder type reaches this adapter.
        val item = differ.currentList[position]
        // The listeners are read when the row is bound. A listener set later reaches this row only
        // after it is bound again.
        val onMediaItemClick =
            rootClickListener
        val onMediaButtonClick =
            frameClickListener

        val path = item.uri
        // A blank path throws instead of loading nothing.
        if (path.trim().isEmpty()) {
            throw IllegalArgumentException("Path must not be empty.")
        }
        Glide.with(holder.binding.thumbnail).load(Uri.parse(path)).centerCrop().into(holder.binding.thumbnail)

        // The duration text shows only for selected items, but its text and style are still set
        // below for every item.
        holder.binding.durationText.isVisible = item.isSelected
        val durationText = holder.binding.durationText
        val context = durationText.context
        val durationMs = item.durationMs
        val format = context.getString(R.string.media_duration_format)
        val msPerMinute = 60000L
        // Whole minutes and leftover seconds go to the resource format. For example, 125000 ms
        // gives 125000 / 60000 = 2 minutes and (125000 % 60000) / 1000 = 5 seconds.
        durationText.text = String.format(
            format,
            durationMs / msPerMinute,
            durationMs % msPerMinute / 1000
        )
        holder.binding.videoIcon.isVisible = item.isHighlighted()
        val coloredText = holder.binding.durationText
        // Highlighted items get the long-duration color, the bold font and a visible video icon.
        // Other items get the normal color and the regular font.
        val colorRes = if (item.isHighlighted()) R.color.media_duration_long else R.color.media_duration_normal
        coloredText.setTextColor(coloredText.context.getColor(colorRes))
        val typeface = ResourcesCompat.getFont(
            holder.binding.durationText.context,
            if (item.isHighlighted()) R.font.duration_bold else R.font.duration_regular
        )
        holder.binding.durationText.typeface = typeface
        holder.binding.container.isSelected = item.isChecked
        // Each bind replaces the listeners on the recycled views, so a reused holder reports its
        // current item, not the one it showed before.
        ClickUtils.setOnThrottledClickListener(holder.binding.selectButton) {
            onMediaButtonClick?.invoke(item)
        }
        val root = holder.binding.root
        ClickUtils.setOnThrottledClickListener(root) {
            onMediaItemClick?.invoke(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_imageeditor_gallery, parent, false)
        // missingId is advanced before each lookup, so the exception below names the first child
        // that was not found.
        var missingId = R.id.selectButton
        val selectButton = AppUtils.findChildViewById(view, R.id.selectButton) as FrameLayout?
        if (selectButton != null) {
            missingId = R.id.itemContainer
            val container = AppUtils.findChildViewById(view, R.id.itemContainer) as ConstraintLayout?
            if (container != null) {
                missingId = R.id.itemThumbnail
                val thumbnail = AppUtils.findChildViewById(view, R.id.itemThumbnail) as RoundedImageView?
                if (thumbnail != null) {
                    missingId = R.id.itemDurationText
                    val durationText = AppUtils.findChildViewById(view, R.id.itemDurationText) as AppCompatTextView?
                    if (durationText != null) {
                        missingId = R.id.itemVideoIcon
                        val videoIcon = AppUtils.findChildViewById(view, R.id.itemVideoIcon) as AppCompatImageView?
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
                                // The corner radius is 5 dp converted with the system display
                                // density; at density 3.0 that is 15 px.
                                this.binding.thumbnail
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

    fun submitList(newList: List<PickedMedia>) {
        differ.submitList(newList)
    }

    /**
     * Both listeners receive the bound PickedMedia as Any?. While a listener is null, clicks on
     * that view do nothing.
     */
    var frameClickListener: ((Any?) -> Any?)? = null
    var rootClickListener: ((Any?) -> Any?)? = null

    class ThumbnailViewHolder(val binding: ListItemImageeditorGalleryBinding) : RecyclerView.ViewHolder(binding.root)
}
