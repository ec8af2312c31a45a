package l

import java.io.File

object e_2 {
    /** Deletes dir with everything in it. */
    @JvmStatic
    fun A(dir: File): Boolean = dir.deleteRecursively()

    /** Copies src over dst. */
    @JvmStatic
    fun z(src: File, dst: File): File = src.copyTo(dst, true)
}
