package util

import android.content.Context
import android.net.Uri

/** One Long column of a content URI, 0 when the provider has no such column or row. */
fun queryLong(uri: Uri, column: String, context: Context): Long =
    try {
        context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else 0L
        } ?: 0L
    } catch (e: Exception) {
        0L
    }
