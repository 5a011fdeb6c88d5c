/*
 * Binding for the image-select screen layout. inflate builds it from that layout, and mapBindings
 * sorts the layout's views into a 13-slot array using viewIds. The constructor hands ten of those
 * views to ImageSelectBindingBase and keeps one as contentLayout. The layout has no binding
 * variables, so the rebind cycle only tracks a dirty flag: the constructor and invalidateAll set
 * it and request a rebind, and executeBindings clears it.
 */
package app.imageselect.binding;

import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import co.kr.garrera.android.R;
import co.kr.garrera.android.imageselect.view.CTVideoView;

public final class ImageSelectBinding extends ImageSelectBindingBase {
  // Maps view ids to their slots in the bindings array.
  public static final SparseIntArray viewIds;
  static {
    // The constructor reads slot 0 as the root, so the twelve ids here take slots 1 to 12 and
    // mapBindings is asked for 13 slots.
    viewIds = new SparseIntArray();
    viewIds.put(R.id.previewLayout, 1);
    viewIds.put(R.id.previewVideoView, 2);
    viewIds.put(R.id.previewImageView, 3);
    viewIds.put(R.id.longDurationWarningLayout, 4);
    viewIds.put(R.id.editButtonLayout, 5);
    viewIds.put(R.id.bottomLayout, 6);
    viewIds.put(R.id.galleryRecyclerView, 7);
    viewIds.put(R.id.uploadButtonText, 8);
    viewIds.put(R.id.bottomNavigationSpacing, 9);
    viewIds.put(R.id.backButton, 10);
    viewIds.put(2131362417, 11);
    viewIds.put(R.id.loadingProgressBar, 12);
  }

  /**
   * Bit 0x1 means a rebind is pending and 0 means none; it starts at -1 and the constructor
   * replaces that with 0x1. All reads and writes happen under this binding's own lock.
   */
  public long mDirtyFlags = -1;

  /** The content below the header, shown once the list is loaded. */
  public final ConstraintLayout contentLayout;

  public static ImageSelectBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the returned binding's root is not yet in
    // any view tree.
    return new ImageSelectBinding(inflater.inflate(R.layout.activity_image_editor_list, null, false));
  }

  public ImageSelectBinding(View _root) {
    this(_root, mapBindings(null, _root, 13, null, viewIds));
  }

  private ImageSelectBinding(View _root, Object[] _bindings) {
    super(_root
        , (AppCompatImageView) _bindings[10]
        , (View) _bindings[9]
        , (LinearLayoutCompat) _bindings[5]
        , (ProgressBar) _bindings[12]
        , (LinearLayoutCompat) _bindings[4]
        , (ConstraintLayout) _bindings[1]
        , (AppCompatImageView) _bindings[3]
        , (CTVideoView) _bindings[2]
        , (AppCompatTextView) _bindings[8]
        , (RecyclerView) _bindings[7]
        );
    // The view with the bottomLayout id (slot 6) is kept on this subclass rather than passed to
    // the base.
    this.contentLayout = (ConstraintLayout) _bindings[6];
    ((ConstraintLayout) _bindings[0]).setTag(null);
    // Registers this binding on the root view so it can be looked up from that view later.
    setRootTag(_root);
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    // Schedules executeBindings, which here only clears the flag.
    requestRebind();
  }

  @Override
  public final void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }

  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public final void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public final boolean setVariable(int variableId, Object variable) {
    // Every id is rejected, since the layout declares no variables.
    return false;
  }

  @Override
  protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
}
