package com.dalviza.materialclock.utilities

/**
 * Shorthand means of printing to the output console
 */
fun printy(txt: CharSequence) {
    println("--> $txt")
}
