/*
 * Runs one of a fixed set of activity methods, chosen by caseId, on the receiver passed to the
 * FunctionReferenceImpl constructor. Arity, owner, name, signature and flags are only handed to
 * the superclass, and invoke chooses by caseId alone. Each branch casts receiver to its own type,
 * so a receiver of the wrong type throws ClassCastException.
 */
package app.imageselect.work

import co.kr.garrera.android.MainActivity
import co.kr.garrera.android.imageselect.view.ImageEditorActivity
import co.kr.garrera.android.imageselect.view.ImageEditorListActivity

class ActivityFunctionReference(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val caseId: Int
) : kotlin.jvm.internal.FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? {
        // Even ids 0–6 call progressSendLog and odd ids 1–7 call cancelConversion. Ids 8–10
        // call cancelUpload, and every id from 13 upward calls resetUploadState.
        when (caseId) {
            0 -> (receiver as ImageEditorActivity).progressSendLog()
            1 -> (receiver as ImageEditorActivity).cancelConversion()
            2 -> (receiver as ImageEditorActivity).progressSendLog()
            3 -> (receiver as ImageEditorActivity).cancelConversion()
            4 -> (receiver as ImageEditorActivity).progressSendLog()
            5 -> (receiver as ImageEditorActivity).cancelConversion()
            6 -> (receiver as ImageEditorActivity).progressSendLog()
            7 -> (receiver as ImageEditorActivity).cancelConversion()
            8 -> (receiver as ImageEditorListActivity).cancelUpload()
            9 -> (receiver as ImageEditorListActivity).cancelUpload()
            10 -> (receiver as ImageEditorListActivity).cancelUpload()
            // Ids 11 and 12 expect an OnBackPressedDispatcher as receiver, not an activity.
            11 -> (receiver as androidx.activity.OnBackPressedDispatcher).onBackPressed()
            12 -> (receiver as androidx.activity.OnBackPressedDispatcher).onBackPressed()
            // resetUploadState is called on MainActivity with the receiver as its argument.
            // Negative ids also fall to the else branch and take this path.
            13 -> MainActivity.resetUploadState(receiver as MainActivity)
            14 -> MainActivity.resetUploadState(receiver as MainActivity)
            else -> MainActivity.resetUploadState(receiver as MainActivity)
        }
        // Every branch yields Unit, so callers typed () -> Any? always get Unit back.
        return Unit
    }
}
