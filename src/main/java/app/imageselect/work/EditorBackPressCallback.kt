package app.imageselect.work

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

/**
 * The editors' back-press handler: kind 0 asks ImageEditorActivity whether to drop the edit, kind 1
 * asks ImageEditorListActivity whether to go back to the album.
 */
class EditorBackPressCallback : OnBackPressedCallback {
    var kind: Int = 0
    var owner: Any? = null

    constructor(owner: AppCompatActivity, kind: Int) : super(true) {
        this.kind = kind
        this.owner = owner
    }

    override fun handleOnBackPressed() {
        when (kind) {
            0 -> (owner as ImageEditorActivity).showCancelDialog()
            else -> (owner as ImageEditorListActivity).showBackDialog()
        }
    }
}
