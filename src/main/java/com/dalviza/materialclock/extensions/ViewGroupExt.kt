/*
 * Collects every descendant view, at any depth, whose tag equals the given string.
 */
package com.dalviza.materialclock.extensions

import android.view.View
import android.view.ViewGroup

fun ViewGroup.getViewsByTag(tag: String): ArrayList<View> {
    val viewList: ArrayList<View> = arrayListOf()
    for (i in 0 until this.childCount) {
        val child = this.getChildAt(i)
        // Descends first, so a matching ViewGroup is listed after its own matching children.
        if (child is ViewGroup) {
            viewList.addAll(child.getViewsByTag(tag))
        }
        if (child.tag != null && child.tag == tag)
            viewList.add(child)
    }

    return viewList
}
