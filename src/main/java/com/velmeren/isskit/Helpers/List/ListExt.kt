package com.velmeren.isskit.Helpers.List

/**
 * Sorts the list in place by the first comparator; ties go to the next one.
 */
fun <T> sortBy(list: MutableList<T>, comparators: List<Comparator<T>>) {
    list.sortWith { left, right ->
        for (comparator in comparators) {
            val result = comparator.compare(left, right)
            if (result != 0) return@sortWith result
        }
        0
    }
}
