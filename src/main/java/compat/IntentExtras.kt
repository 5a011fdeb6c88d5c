package compat

import android.content.Intent
import androidx.core.content.IntentCompat

object IntentExtras {
    fun readUploadFileInfo(intent: Intent): ArrayList<*>? =
        IntentCompat.getSerializableExtra(intent, "uploadFileInfo", ArrayList::class.java)
}
