/*
 * Holds a video file with storage, lock and selection flags.
 */
package items

import java.io.File

data class VideoItem(
    var file: File,
    var internal: Boolean,
    var locked: Boolean,
    var selected: Boolean = false
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var label = ""
}
