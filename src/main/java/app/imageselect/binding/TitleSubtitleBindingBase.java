/*
 * Abstract base that keeps a dialog layout's title and subtitle text views and a FrameLayout
 * container. inflate builds a DialogFileUploadProgressBinding from the upload-progress dialog
 * layout.
 */
package app.imageselect.binding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;

import co.kr.garrera.android.R;

public abstract class TitleSubtitleBindingBase extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final AppCompatTextView subtitleText;

  public final FrameLayout container;

  public final AppCompatTextView titleText;

  /** The dialog's cancel button. */
  public android.widget.TextView cancelTextView;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * The arguments run subtitle, title, then container, which differs from the field order.
   */
  public TitleSubtitleBindingBase(View _root,
      AppCompatTextView subtitleText, AppCompatTextView titleText, FrameLayout container) {
    super(null, _root, 0);
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.container = container;
  }

  /**
   * Inflates without a parent or attaching, and returns the subclass typed as this base.
   */
  public static TitleSubtitleBindingBase inflate(LayoutInflater inflater) {
    return new DialogFileUploadProgressBinding(inflater.inflate(R.layout.dialog_file_upload_progress, null, false));
  }
}
