/*
 * Returns a new list without the nulls, in order: [a, null, b] gives [a, b].
 */
package com.dalviza.materialclock.extensions

fun <T> ArrayList<T>.withoutNulls(): ArrayList<T> {
    val processedArrayList: ArrayList<T> = arrayListOf()
    this.forEach {
        if (it != null) {
            processedArrayList.add(it)
        }
    }
    return processedArrayList
}
