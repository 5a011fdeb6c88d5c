/*
 * Binding for a video editing layout with a video view, thumbnails and a timeline range bar.
 * mapBindings fills a 15-slot array using sViewsWithIds, and the constructor passes thirteen of
 * those views to VideoTrimBindingBase. With no variables, the rebind cycle is a single flag: the
 * constructor and invalidateAll set 0x1 and request a rebind, executeBindings clears it, and
 * hasPendingBindings reports it.
 */
package app.imageselect.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

import co.kr.garrera.android.R;
import co.kr.garrera.android.imageselect.util.videoConverter.TimelineRangeBar;
import co.kr.garrera.android.imageselect.util.videoConverter.VideoThumbnailsView;
import co.kr.garrera.android.imageselect.view.CTVideoView;

public final class VideoTrimBinding extends VideoTrimBindingBase {
  // Maps view ids to their slots in the bindings array.
  public static final SparseIntArray sViewsWithIds;
  static {
    // Fourteen ids take slots 1 to 14, which is why mapBindings is asked for 15 slots.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.editorVideoLayout, 1);
    sViewsWithIds.put(R.id.editorVideoView, 2);
    sViewsWithIds.put(R.id.editorPlayButton, 3);
    sViewsWithIds.put(R.id.bottomLayout, 4);
    sViewsWithIds.put(2131362447, 5);
    sViewsWithIds.put(R.id.editorRangeText, 6);
    sViewsWithIds.put(R.id.editorPositionText, 7);
    sViewsWithIds.put(2131362413, 8);
    sViewsWithIds.put(R.id.editorThumbnails, 9);
    sViewsWithIds.put(R.id.editorTimelineRangeBar, 10);
    sViewsWithIds.put(R.id.backButton, 11);
    sViewsWithIds.put(R.id.editorDoneText, 12);
    sViewsWithIds.put(R.id.bottomNavigationSpacing, 13);
    sViewsWithIds.put(R.id.editorLoadingLayout, 14);
  }

  /**
   * 0x1 means a rebind is pending and 0 means none. It starts at -1 until the constructor sets
   * 0x1, and it is changed only under this binding's own lock.
   */
  public long mDirtyFlags = -1;

  public VideoTrimBinding(View _root) {
    this(_root, mapBindings(null, _root, 15, null, sViewsWithIds));
  }

  /**
   * Slot 0 is the root ConstraintLayout, which becomes rootLayout. Each other argument comes
   * from the slot its id maps to in sViewsWithIds.
   */
  private VideoTrimBinding(View _root, Object[] _bindings) {
    // Example: R.id.editorTimelineRangeBar maps to 10 above, so _bindings[10] becomes
    // timelineRangeBar. Changing a slot in sViewsWithIds means changing the index read here to
    // match.
    super(_root
        , (AppCompatTextView) _bindings[7]
        , (AppCompatTextView) _bindings[11]
        , (ConstraintLayout) _bindings[4]
        , (View) _bindings[13]
        , (AppCompatTextView) _bindings[6]
        , (ImageView) _bindings[3]
        , (ConstraintLayout) _bindings[14]
        , (ConstraintLayout) _bindings[0]
        , (TimelineRangeBar) _bindings[10]
        , (AppCompatTextView) _bindings[12]
        , (ConstraintLayout) _bindings[1]
        , (VideoThumbnailsView) _bindings[9]
        , (CTVideoView) _bindings[2]
        );
    // Clears the root's layout tag before the binding registers itself on the root.
    this.rootLayout.setTag(null);
    setRootTag(_root);
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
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
    // No variables are declared, so every id is rejected.
    return false;
  }

  @Override
  protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The base registered zero observable fields, so no change can arrive here.
    return false;
  }
}
