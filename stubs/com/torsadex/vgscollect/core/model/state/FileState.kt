// Stand-in for VGS Collect's FileState (com.torsadex.vgscollect), which no registry serves: the
// file a user picked for a collect field.
package com.torsadex.vgscollect.core.model.state

data class FileState(
    val size: Long,
    val name: String,
    val mimeType: String?,
    val fieldName: String
)
