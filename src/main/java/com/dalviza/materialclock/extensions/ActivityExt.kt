/*
 * Starts a new thread for a caller's action, optionally holding a monitor so that actions using
 * the same lock never overlap; each call returns at once without waiting.
 */
package com.dalviza.materialclock.extensions

import android.app.Activity

/**
 * Run in a thread with access control
 */
fun Activity.runOnSynchronizedThread(lock: Any, action: () -> Unit) {
    Thread(Runnable {
        try {
            // Only IllegalStateException is caught and printed; any other exception ends the
            // thread uncaught.
            synchronized(lock, action)
        } catch (e: IllegalStateException) {
            println("Thread run failed due to $e")
        }
    }).start()
}

fun Activity.runOnSynchronizedThread(action: () -> Unit) {
    Thread(Runnable {
        try {
            synchronized(this, action)
        } catch (e: IllegalStateException) {
            println("Thread run failed due to $e")
        }
    }).start()
}

fun Activity.runOnSeparateThread(action: () -> Unit) {
    Thread(Runnable {
        action.invoke()
    }).start()
}
