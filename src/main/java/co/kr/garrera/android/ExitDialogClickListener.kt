package co.kr.garrera.android

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref

/**
 * 종료 다이얼로그 버튼 리스너 — 액티비티를 종료하고 다이얼로그를 닫는다.
 */
class ExitDialogClickListener(
    val activity: MainActivity,
    val dialogHolder: Ref.ObjectRef<*>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The holder must hold a Dialog by now; otherwise the cast throws after finish().
        activity.finish()
        (dialogHolder.element as Dialog).dismiss()
    }
}
