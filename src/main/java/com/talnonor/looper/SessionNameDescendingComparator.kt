/*
 * Sorts File objects by name in reverse lexicographic order by swapping the operands of compareTo.
 */
package com.talnonor.looper

import java.io.File

class SessionNameDescendingComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = b.name.compareTo(a.name)
}
