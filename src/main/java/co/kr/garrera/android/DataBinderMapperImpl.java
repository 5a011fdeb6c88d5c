/*
 * Maps layout resource ids to this module's data-binding classes. A static SparseIntArray turns
 * each layout id into an index from 1 to 9. b looks that index up, checks that the root view's tag
 * names the expected layout, and builds the paired binding. Unknown layout ids yield null, and
 * collectDependencies lists the library's base-adapter mapper as a further mapper. The item_image
 * case builds its binding inline by mapping child views and scheduling a first rebind.
 */
package co.kr.garrera.android;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.ViewDataBinding;

import app.imageselect.binding.DialogFileUploadProgressBinding;
import app.imageselect.binding.DialogNoTitleOneButtonBinding;
import app.imageselect.binding.DialogTitleOneButtonBinding;
import app.imageselect.binding.DialogTitleTwoButtonBinding;
import app.imageselect.binding.FragmentImageEditorPagerBinding;
import app.imageselect.binding.ImageSelectBinding;
import app.imageselect.binding.ItemImageBinding;
import app.imageselect.binding.ShimmerListBinding;
import app.imageselect.binding.VideoTrimBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * The capacity of 9 matches the nine entries. Indexes start at 1 because SparseIntArray.get
     * returns 0 for an absent key.
     */
    public static final SparseIntArray layoutIndexById = new SparseIntArray(9);

    static {
        layoutIndexById.put(R.layout.activity_image_editor, 1);
        layoutIndexById.put(R.layout.activity_image_editor_list, 2);
        layoutIndexById.put(R.layout.activity_image_select, 3);
        layoutIndexById.put(R.layout.dialog_file_upload_progress, 4);
        layoutIndexById.put(R.layout.dialog_no_title_one_button, 5);
        layoutIndexById.put(R.layout.dialog_title_one_button, 6);
        layoutIndexById.put(R.layout.dialog_title_two_button, 7);
        layoutIndexById.put(R.layout.fragment_image_editor_pager, 8);
        layoutIndexById.put(R.layout.item_image, 9);
    }

    @Override
    public final List collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    // Returns the binding for the given layout id, or null for layouts not handled here.
    @Override
    public final ViewDataBinding b(View view, int i) {
        int layoutIndex = layoutIndexById.get(i);
        // An unknown layout id gets the default 0 and is turned away here, before its tag is read.
        if (layoutIndex <= 0) {
            return null;
        }
        // Each case compares the root's tag with "layout/<name>_0", and a view with no tag is
        // rejected before any comparison.
        Object tag = view.getTag();
        if (tag == null) {
            throw new RuntimeException("view must have a tag");
        }
        // The pairs are fixed in this chain: index 1 (activity_image_editor) builds
        // VideoTrimBinding, 2 builds ImageSelectBinding, and 3 builds ShimmerListBinding.
        if (layoutIndex == 1) {
            if ("layout/activity_image_editor_0".equals(tag)) {
                return new VideoTrimBinding(view);
            }
            throw new IllegalArgumentException("The tag for activity_image_editor is invalid. Received: " + tag);
        } else if (layoutIndex == 2) {
            if ("layout/activity_image_editor_list_0".equals(tag)) {
                return new ImageSelectBinding(view);
            }
            throw new IllegalArgumentException("The tag for activity_image_editor_list is invalid. Received: " + tag);
        } else if (layoutIndex == 3) {
            if ("layout/activity_image_select_0".equals(tag)) {
                return new ShimmerListBinding(view);
            }
            throw new IllegalArgumentException("The tag for activity_image_select is invalid. Received: " + tag);
        } else if (layoutIndex == 4) {
            if ("layout/dialog_file_upload_progress_0".equals(tag)) {
                return new DialogFileUploadProgressBinding(view);
            }
            throw new IllegalArgumentException("The tag for dialog_file_upload_progress is invalid. Received: " + tag);
        } else if (layoutIndex == 5) {
            if ("layout/dialog_no_title_one_button_0".equals(tag)) {
                return new DialogNoTitleOneButtonBinding(view);
            }
            throw new IllegalArgumentException("The tag for dialog_no_title_one_button is invalid. Received: " + tag);
        } else if (layoutIndex == 6) {
            if ("layout/dialog_title_one_button_0".equals(tag)) {
                return new DialogTitleOneButtonBinding(view);
            }
            throw new IllegalArgumentException("The tag for dialog_title_one_button is invalid. Received: " + tag);
        } else if (layoutIndex == 7) {
            if ("layout/dialog_title_two_button_0".equals(tag)) {
                return new DialogTitleTwoButtonBinding(view);
            }
            throw new IllegalArgumentException("The tag for dialog_title_two_button is invalid. Received: " + tag);
        } else if (layoutIndex == 8) {
            if ("layout/fragment_image_editor_pager_0".equals(tag)) {
                return new FragmentImageEditorPagerBinding(view);
            }
            throw new IllegalArgumentException("The tag for fragment_image_editor_pager is invalid. Received: " + tag);
        } else if (layoutIndex != 9) {
            return null;
        } else {
            if (!"layout/item_image_0".equals(tag)) {
                throw new IllegalArgumentException("The tag for item_image is invalid. Received: " + tag);
            }
            Object viewIds = ItemImageBinding.sIncludedViewIds;
            // mapBindings fills 8 view slots from sIncludedViewIds. Slot 0 is the root handed to
            // ItemImageBinding.
            Object[] bindings = ViewDataBinding.mapBindings(view, 8, ItemImageBinding.sIncludedViewIds);
            // Each cast assumes the kind of view at that slot: 1 an ImageView, 3 a text view, 4 an
            // AppCompatImageView, and the rest ConstraintLayouts. A mismatch fails with
            // ClassCastException, and only slot 0 reaches the constructor.
            AppCompatImageView appCompatImageView = (AppCompatImageView) bindings[4];
            ImageView imageView = (ImageView) bindings[1];
            ConstraintLayout layoutAt5 = (ConstraintLayout) bindings[5];
            ConstraintLayout layoutAt6 = (ConstraintLayout) bindings[6];
            ConstraintLayout rootLayout = (ConstraintLayout) bindings[0];
            ConstraintLayout layoutAt2 = (ConstraintLayout) bindings[2];
            AppCompatTextView textView = (AppCompatTextView) bindings[3];
            ConstraintLayout layoutAt7 = (ConstraintLayout) bindings[7];
            ItemImageBinding itemImageBinding = new ItemImageBinding(view, rootLayout);
            // -1L sets every dirty bit while the view is wired up. The synchronized write then
            // leaves the single flag value 1 before requestRebind schedules the first evaluation.
            itemImageBinding.pendingFlags = -1L;
            // Clearing the root's tag removes the layout marker checked above, and the binding is
            // then stored on the view under R.id.dataBinding.
            itemImageBinding.rootLayout.setTag(null);
            view.setTag(R.id.dataBinding, itemImageBinding);
            synchronized (itemImageBinding) {
                itemImageBinding.pendingFlags = 1L;
            }
            itemImageBinding.requestRebind();
            return itemImageBinding;
        }
    }
}
