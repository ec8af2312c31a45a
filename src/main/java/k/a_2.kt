package k

object a_2 {
    /** Runs task on a new background thread. */
    @JvmStatic
    fun q(task: () -> Unit) {
        Thread { task() }.start()
    }
}
