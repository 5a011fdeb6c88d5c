/*
 * Abstract data binding base that keeps two views of an inflated layout, a FrameLayout and a
 * ViewGroup. A subclass takes them from its bindings array and passes them to the constructor.
 */
package app.imageselect.binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

public abstract class FrameContainerBindingBase extends ViewDataBinding {
  public final FrameLayout contentFrame;

  public final ViewGroup containerView;

  public FrameContainerBindingBase(View _root,
      FrameLayout contentFrame, ViewGroup containerView) {
    super(_root);
    this.contentFrame = contentFrame;
    this.containerView = containerView;
  }
}
