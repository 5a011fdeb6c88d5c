/*
 * Holds the views of one thumbnail row, which the caller has already found. The constructor does
 * no lookups, so whoever builds it must pass each view from the inflated layout.
 */
package app.imageselect.binding

import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import co.kr.garrera.android.imageselect.view.RoundedImageView

/** Binding of list_item_imageeditor_gallery, one thumbnail of the editor list's strip. */
class ListItemImageeditorGalleryBinding(
    private val rootView: ConstraintLayout,
    val selectButton: FrameLayout,
    val container: ConstraintLayout,
    val thumbnail: RoundedImageView,
    val durationText: AppCompatTextView,
    val videoIcon: AppCompatImageView,
) : ViewBinding {
    /**
     * Returning ConstraintLayout gives callers the root without a cast.
     */
    override fun getRoot(): ConstraintLayout = rootView
}
