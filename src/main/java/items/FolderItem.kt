/*
 * Holds a named folder, its optional internal and external files, and a selection flag.
 */
package items

import java.io.File

data class FolderItem(
    val name: String,
    var internalFile: File? = null,
    var externalFile: File? = null,
    var selected: Boolean = false
)
