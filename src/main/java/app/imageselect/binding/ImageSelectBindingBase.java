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

/**
 * Holds the image selection screen's views. Every reference is final and set once by the
 * constructor.
 */
public abstract class ImageSelectBindingBase extends ViewDataBinding {
  public static final int DEFAULT_VALUE;

  public final AppCompatImageView thumbnailView;

  public final View divider;

  public final LinearLayoutCompat progressContainer;

  public final AppCompatTextView titleText;

  public final ProgressBar progressBar;

  public final CTVideoView videoView;

  public final AppCompatImageView playIcon;

  public final LinearLayoutCompat contentContainer;

  public final ConstraintLayout headerLayout;

  public final RecyclerView recyclerView;

  static {
    DEFAULT_VALUE = 0;
  }

  /**
   * Parameter order differs from field order. Two AppCompatImageView and two LinearLayoutCompat
   * arguments share types, so a swap compiles and binds the wrong view.
   */
  public ImageSelectBindingBase(View _root,
      AppCompatImageView thumbnailView, View divider, LinearLayoutCompat progressContainer,
      ProgressBar progressBar, LinearLayoutCompat contentContainer, ConstraintLayout headerLayout,
      AppCompatImageView playIcon, CTVideoView videoView, AppCompatTextView titleText,
      RecyclerView recyclerView) {
    super(null, _root, 0);
    this.thumbnailView = thumbnailView;
    this.divider = divider;
    this.progressContainer = progressContainer;
    this.progressBar = progressBar;
    this.contentContainer = contentContainer;
    this.headerLayout = headerLayout;
    this.playIcon = playIcon;
    this.videoView = videoView;
    this.titleText = titleText;
    this.recyclerView = recyclerView;
  }

  /** The editor list's names for the views above. */
  public ConstraintLayout getPreviewLayout() {
    return headerLayout;
  }

  public CTVideoView getPreviewVideoView() {
    return videoView;
  }

  public AppCompatImageView getPreviewImageView() {
    return playIcon;
  }

  public LinearLayoutCompat getLongDurationWaringLinearLayout() {
    return contentContainer;
  }

  public LinearLayoutCompat getEditButtonLinearLayout() {
    return progressContainer;
  }

  public RecyclerView getGalleryListView() {
    return recyclerView;
  }

  public AppCompatTextView getUploadButtonTextView() {
    return titleText;
  }

  public View getBottomNavigationSpacing() {
    return divider;
  }

  public AppCompatImageView getBackButtonImageView() {
    return thumbnailView;
  }

  public ProgressBar getLoadingProgressBar() {
    return progressBar;
  }
}
