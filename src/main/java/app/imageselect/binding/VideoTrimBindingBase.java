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

/**
 * Exposes the trim screen's views as final fields. Each reference is set once in the constructor
 * and is never reassigned.
 */
public abstract class VideoTrimBindingBase extends ViewDataBinding {
  /**
   * Constant assigned 0 once in the static block below.
   */
  public static final int DEFAULT_VALUE;

  public final AppCompatTextView durationText;

  public final ConstraintLayout controlsLayout;

  public final TimelineRangeBar timelineRangeBar;

  public final AppCompatTextView endTimeText;

  public final AppCompatTextView maxDurationText;

  public final ImageView thumbnailImage;

  public final ConstraintLayout thumbnailsLayout;

  public final VideoThumbnailsView thumbnailsView;

  public final ConstraintLayout trimLayout;

  public final View trimDivider;

  public final ConstraintLayout rangeLayout;

  public final CTVideoView videoView;

  public final AppCompatTextView startTimeText;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Parameters are not in field declaration order. Several share a type (four AppCompatTextView,
   * four ConstraintLayout), so passing two of them swapped still compiles and binds the wrong
   * view.
   */
  public VideoTrimBindingBase(View _root,
      AppCompatTextView durationText, AppCompatTextView endTimeText,
      ConstraintLayout trimLayout, View trimDivider, AppCompatTextView startTimeText,
      ImageView thumbnailImage, ConstraintLayout rangeLayout, ConstraintLayout controlsLayout,
      TimelineRangeBar timelineRangeBar, AppCompatTextView maxDurationText,
      ConstraintLayout thumbnailsLayout, VideoThumbnailsView thumbnailsView,
      CTVideoView videoView) {
    super(null, _root, 0);
    this.durationText = durationText;
    this.endTimeText = endTimeText;
    this.trimLayout = trimLayout;
    this.trimDivider = trimDivider;
    this.startTimeText = startTimeText;
    this.thumbnailImage = thumbnailImage;
    this.rangeLayout = rangeLayout;
    this.controlsLayout = controlsLayout;
    this.timelineRangeBar = timelineRangeBar;
    this.maxDurationText = maxDurationText;
    this.thumbnailsLayout = thumbnailsLayout;
    this.thumbnailsView = thumbnailsView;
    this.videoView = videoView;
  }

  public static VideoTrimBindingBase inflate(LayoutInflater inflater) {
    return new VideoTrimBinding(inflater.inflate(R.layout.activity_image_editor, null, false));
  }

  /** The screen's names for the views above. */
  public AppCompatTextView getBackButton() {
    return endTimeText;
  }

  public AppCompatTextView getUploadTextView() {
    return maxDurationText;
  }

  public ImageView getPlayButton() {
    return thumbnailImage;
  }

  public View getBottomNavigationSpacing() {
    return trimDivider;
  }
}
