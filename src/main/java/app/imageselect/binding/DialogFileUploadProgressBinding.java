/*
 * Binds the upload progress dialog by finding its views by id. The subtitle, title and container
 * views go to TitleSubtitleBindingBase in that order. The data-binding overrides accept no
 * variables and never rebind.
 */
package app.imageselect.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import co.kr.garrera.android.R;

/** Binding of dialog_file_upload_progress, the upload and conversion progress dialog. */
public final class DialogFileUploadProgressBinding extends TitleSubtitleBindingBase {
  public DialogFileUploadProgressBinding(View root) {
    super(root, (AppCompatTextView) root.findViewById(R.id.uploadSubtitleText),
        (AppCompatTextView) root.findViewById(R.id.uploadTitleText), (FrameLayout) root.findViewById(R.id.uploadContainer));
    // The cancel view is set on the base class's field after the super call, because Java requires
    // the super call to come first.
    cancelTextView = (TextView) root.findViewById(R.id.uploadCancelText);
  }

  @Override
  public void invalidateAll() {
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // false tells the caller that no variable id is accepted.
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // false means no observed field change asks for a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
  }

  @Override
  public boolean hasPendingBindings() {
    return false;
  }
}
