/*
 * Abstract base that keeps the video editing layout's thirteen views as final fields, each set
 * once from the constructor. inflate builds the concrete VideoTrimBinding from the editor layout
 * and returns it typed as this base.
 */
package app.imageselect.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;
import android.view.LayoutInflater;

import co.kr.garrera.android.R;

import co.kr.garrera.android.imageselect.util.videoConverter.TimelineRangeBar;
import co.kr.garrera.android.imageselect.util.videoConverter.VideoThumbnailsView;
import co.kr.garrera.android.imageselect.view.CTVideoView;

public abstract class VideoTrimBindingBase extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final AppCompatTextView positionText;

  public final ConstraintLayout rootLayout;

  public final TimelineRangeBar timelineRangeBar;

  public final AppCompatTextView backButton;

  /**
   * Filled from the view with id editorDoneText, slot 12 in VideoTrimBinding.
   */
  public final AppCompatTextView uploadTextView;

  public final ImageView playButton;

  public final ConstraintLayout videoLayout;

  public final VideoThumbnailsView thumbnailsView;

  public final ConstraintLayout bottomLayout;

  public final View bottomNavigationSpacing;

  public final ConstraintLayout loadingLayout;

  public final CTVideoView videoView;

  public final AppCompatTextView rangeText;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Several arguments share a type (four AppCompatTextViews and four ConstraintLayouts), so the
   * compiler cannot catch two of them being swapped. The subclass must keep this exact order.
   */
  public VideoTrimBindingBase(View _root,
      AppCompatTextView positionText, AppCompatTextView backButton,
      ConstraintLayout bottomLayout, View bottomNavigationSpacing, AppCompatTextView rangeText,
      ImageView playButton, ConstraintLayout loadingLayout, ConstraintLayout rootLayout,
      TimelineRangeBar timelineRangeBar, AppCompatTextView uploadTextView,
      ConstraintLayout videoLayout, VideoThumbnailsView thumbnailsView,
      CTVideoView videoView) {
    // Passes no binding component and zero observable fields.
    super(null, _root, 0);
    this.positionText = positionText;
    this.backButton = backButton;
    this.bottomLayout = bottomLayout;
    this.bottomNavigationSpacing = bottomNavigationSpacing;
    this.rangeText = rangeText;
    this.playButton = playButton;
    this.loadingLayout = loadingLayout;
    this.rootLayout = rootLayout;
    this.timelineRangeBar = timelineRangeBar;
    this.uploadTextView = uploadTextView;
    this.videoLayout = videoLayout;
    this.thumbnailsView = thumbnailsView;
    this.videoView = videoView;
  }

  public static VideoTrimBindingBase inflate(LayoutInflater inflater) {
    // Inflates without a parent and without attaching, so the caller must place the returned root
    // in a window or parent.
    return new VideoTrimBinding(inflater.inflate(R.layout.activity_image_editor, null, false));
  }
}
