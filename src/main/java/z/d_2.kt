package z

object d_2 {
    /** s with every x removed. */
    @JvmStatic
    fun O(s: String, x: String): String = s.replace(x, "")

    /** True for a segment the recorder has not finished: it writes "<final name>.tmp" and renames it when done. */
    @JvmStatic
    fun P(name: String): Boolean = name.endsWith(".tmp")
}
