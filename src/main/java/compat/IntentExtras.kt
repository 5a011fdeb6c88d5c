/*
 * Reads the "uploadFileInfo" list extra from an intent through the typed API 33 call.
 */
package compat

import android.content.Intent
import androidx.annotation.RequiresApi

object IntentExtras {
    @RequiresApi(33)
    fun readUploadFileInfo(intent: Intent): ArrayList<*>? =
        intent.getSerializableExtra("uploadFileInfo", ArrayList::class.java)
}
