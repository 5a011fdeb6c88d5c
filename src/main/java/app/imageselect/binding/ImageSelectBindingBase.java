/*
 * Abstract base that keeps the image-select layout's views as final fields. Each field is assigned
 * once from the constructor arguments, which a subclass takes out of its bindings array.
 */
package app.imageselect.binding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import co.kr.garrera.android.imageselect.view.CTVideoView;

public abstract class ImageSelectBindingBase extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final AppCompatImageView backButtonImageView;

  public final View bottomNavigationSpacing;

  public final LinearLayoutCompat editButtonLinearLayout;

  public final AppCompatTextView uploadButtonTextView;

  public final ProgressBar loadingProgressBar;

  public final CTVideoView previewVideoView;

  public final AppCompatImageView previewImageView;

  public final LinearLayoutCompat longDurationWarningLinearLayout;

  public final ConstraintLayout previewLayout;

  public final RecyclerView recyclerView;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * The arguments come in a different order than the fields, and several share a type (two
   * AppCompatImageViews, two LinearLayoutCompats). The compiler cannot catch two of those being
   * swapped, so the subclass must pass each view in its matching position.
   */
  public ImageSelectBindingBase(View _root,
      AppCompatImageView backButtonImageView, View bottomNavigationSpacing, LinearLayoutCompat editButtonLinearLayout,
      ProgressBar loadingProgressBar, LinearLayoutCompat longDurationWarningLinearLayout, ConstraintLayout previewLayout,
      AppCompatImageView previewImageView, CTVideoView previewVideoView, AppCompatTextView uploadButtonTextView,
      RecyclerView recyclerView) {
    // Passes a null binding component and a local field count of 0, so no observable fields are
    // tracked for this layout.
    super(null, _root, 0);
    this.backButtonImageView = backButtonImageView;
    this.bottomNavigationSpacing = bottomNavigationSpacing;
    this.editButtonLinearLayout = editButtonLinearLayout;
    this.loadingProgressBar = loadingProgressBar;
    this.longDurationWarningLinearLayout = longDurationWarningLinearLayout;
    this.previewLayout = previewLayout;
    this.previewImageView = previewImageView;
    this.previewVideoView = previewVideoView;
    this.uploadButtonTextView = uploadButtonTextView;
    this.recyclerView = recyclerView;
  }
}
