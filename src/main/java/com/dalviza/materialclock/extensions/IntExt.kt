/*
 * Converts dp and px using the system display density and truncates the result: at density 2.75,
 * 10.toPx is 27 and 10.toDp is 3.
 */
package com.dalviza.materialclock.extensions

import android.content.res.Resources

val Int.toPx: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

val Int.toDp:Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()
