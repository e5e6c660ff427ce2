/*
 * Builds a FileState for a content Uri from the resolver's MIME type and the name and size in the
 * first row of a metadata query.
 */
package com.torsadex.vgscollect.util.extension

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.torsadex.vgscollect.core.model.state.FileState

internal fun Uri.parseFile(context: Context, fieldName: String): FileState {
    val mimeType = context.contentResolver.getType(this)
    var fileName = ""
    var fileSize = 0L
    // A null cursor, no rows or a missing column leave the name empty and the size 0.
    context.contentResolver.query(this, null, null, null, null)?.use { cursor ->
        val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            if (nameIndex >= 0) fileName = cursor.getString(nameIndex)
            if (sizeIndex >= 0) fileSize = cursor.getLong(sizeIndex)
        }
    }
    return FileState(fileSize, fileName, mimeType, fieldName)
}
