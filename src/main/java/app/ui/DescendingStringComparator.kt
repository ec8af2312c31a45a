/*
 * Orders strings in reverse natural order, e.g. "b" before "a".
 */
package app.ui

class DescendingStringComparator : Comparator<String> {
    override fun compare(p1: String, p2: String): Int {
        return p2.compareTo(p1)
    }
}
