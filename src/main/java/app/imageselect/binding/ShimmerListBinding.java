/*
 * Binding whose constructor takes its views from a 29-slot array filled by mapBindings. It runs a
 * per-view setup on the low slots and hands two id-mapped FrameLayouts, slots 26 and 14, to
 * FrameContainerBindingBase. It keeps only a pending flag, which the constructor sets and
 * executeBindings clears.
 */
package app.imageselect.binding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import common.ViewHardwareHelper;
import shared.ViewUtils;

public final class ShimmerListBinding extends FrameContainerBindingBase {
  // Maps view ids to their slots in the bindings array.
  public static final SparseIntArray viewIds;
  static {
    // The ids here take slots 13 to 28. Slots below 13 have no id entry, and the constructor
    // treats slots 2 to 12 as possibly null.
    viewIds = new SparseIntArray();
    viewIds.put(2131361958, 13);
    viewIds.put(2131361889, 14);
    viewIds.put(2131361890, 15);
    viewIds.put(2131361869, 16);
    viewIds.put(2131361870, 17);
    viewIds.put(2131362266, 18);
    viewIds.put(2131362267, 19);
    viewIds.put(2131362265, 20);
    viewIds.put(2131362123, 21);
    viewIds.put(2131362321, 22);
    viewIds.put(2131361969, 23);
    viewIds.put(2131362124, 24);
    viewIds.put(2131362155, 25);
    viewIds.put(2131361867, 26);
    viewIds.put(2131361868, 27);
    viewIds.put(2131362156, 28);
  }

  /**
   * Starts at -1; the constructor sets 0x2 and executeBindings clears it to 0, which is the value
   * hasPendingBindings tests.
   */
  public long mDirtyFlags = -1;

  public ShimmerListBinding(View _root) {
    this(_root, mapBindings(null, _root, 29, null, viewIds));
  }

  private ShimmerListBinding(View _root, Object[] _bindings) {
    super(_root
        , (FrameLayout) _bindings[26]
        , (FrameLayout) _bindings[14]
        );
    ((ConstraintLayout) _bindings[0]).setTag(null);
    ((LinearLayout) _bindings[1]).setTag(null);
    // Slots 2 and 5 go to ViewHardwareHelper.bind, and slots 3, 4 and 6 to 12 go to
    // ViewUtils.bind; a null slot is skipped.
    if (_bindings[2] != null) {
        ViewHardwareHelper.bind((View) _bindings[2]);
    }
    if (_bindings[11] != null) {
        ViewUtils.bind((View) _bindings[11]);
    }
    if (_bindings[12] != null) {
        ViewUtils.bind((View) _bindings[12]);
    }
    if (_bindings[3] != null) {
        ViewUtils.bind((View) _bindings[3]);
    }
    if (_bindings[4] != null) {
        ViewUtils.bind((View) _bindings[4]);
    }
    if (_bindings[5] != null) {
        ViewHardwareHelper.bind((View) _bindings[5]);
    }
    if (_bindings[6] != null) {
        ViewUtils.bind((View) _bindings[6]);
    }
    if (_bindings[7] != null) {
        ViewUtils.bind((View) _bindings[7]);
    }
    if (_bindings[8] != null) {
        ViewUtils.bind((View) _bindings[8]);
    }
    if (_bindings[9] != null) {
        ViewUtils.bind((View) _bindings[9]);
    }
    if (_bindings[10] != null) {
        ViewUtils.bind((View) _bindings[10]);
    }
    // Registers this binding on the root view after the per-view setup above.
    setRootTag(_root);
    synchronized(this) {
        // The pending flag here is 0x2 rather than 0x1; hasPendingBindings reports any non-zero
        // value as pending.
        mDirtyFlags = 0x2L;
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
}
