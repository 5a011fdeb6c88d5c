package app.imageselect.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

/**
 * Holds a title and a subtitle text inside a frame container.
 */
public abstract class TitleSubtitleBindingBase extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final AppCompatTextView subtitleText;

  public final FrameLayout container;

  public final AppCompatTextView titleText;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Both texts share a type, so a swap compiles. The order is subtitle first, then title.
   */
  public TitleSubtitleBindingBase(View _root,
      AppCompatTextView subtitleText, AppCompatTextView titleText, FrameLayout container) {
    super(_root);
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.container = container;
  }
}
