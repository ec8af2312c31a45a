package logging

object ErrorReporter {
    /** True when t or one of its causes has a stack frame in a class of package pkg. */
    @JvmStatic
    fun shouldReport(t: Throwable, pkg: String): Boolean =
        generateSequence(t) { it.cause.takeIf { c -> c !== it } }
            .any { e -> e.stackTrace.any { it.className.startsWith(pkg) } }
}
