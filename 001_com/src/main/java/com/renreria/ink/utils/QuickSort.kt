package com.renreria.ink.utils

import com.renreria.ink.FloatArrayList

/**
 * Quicksort of interleaved x, y pairs held in a [FloatArrayList].
 */
object QuickSort {

    /**
     * Returns a new list with the (x, y) pairs of [points] sorted by x, then by y.
     */
    fun sort(points: FloatArrayList): FloatArrayList =
        sort(points) { x1, y1, x2, y2 -> x1 < x2 || (x1 == x2 && y1 < y2) }

    /**
     * Returns a new list with the (x, y) pairs of [points] sorted so that a pair for which [before]
     * is true against another pair comes first.
     */
    fun sort(points: FloatArrayList, before: (Float, Float, Float, Float) -> Boolean): FloatArrayList {
        val result = points.copy()
        quickSort(result, 0, result.size / 2 - 1, before)
        return result
    }

    private fun quickSort(p: FloatArrayList, low: Int, high: Int, before: (Float, Float, Float, Float) -> Boolean) {
        if (low >= high) return
        val mid = (low + high) ushr 1
        val pivotX = p[2 * mid]
        val pivotY = p[2 * mid + 1]
        var i = low
        var j = high
        while (i <= j) {
            while (i < high && before(p[2 * i], p[2 * i + 1], pivotX, pivotY)) i++
            while (j > low && before(pivotX, pivotY, p[2 * j], p[2 * j + 1])) j--
            if (i <= j) {
                swap(p, i, j)
                i++
                j--
            }
        }
        quickSort(p, low, j, before)
        quickSort(p, i, high, before)
    }

    private fun swap(p: FloatArrayList, i: Int, j: Int) {
        val x = p[2 * i]
        val y = p[2 * i + 1]
        p[2 * i] = p[2 * j]
        p[2 * i + 1] = p[2 * j + 1]
        p[2 * j] = x
        p[2 * j + 1] = y
    }
}
