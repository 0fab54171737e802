/*
 * Gives fragments the billing helper of their hosting BaseActivity and runs a pro-setup block,
 * blocking the calling thread, until the pro flag is seen.
 */
package com.dalviza.materialclock.fragments

import com.dalviza.materialclock.activities.BaseActivity
import com.dalviza.materialclock.utilities.IapUtility
import com.trello.rxlifecycle2.components.support.RxFragment
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.runBlocking

abstract class BaseFragment : RxFragment() {
    private var beenSetupAsPro = false
    val iapUtility by lazy {
        (activity as? BaseActivity)?.iapUtility
    }

    protected fun setupAsProOnlyOnce(iapUtility: IapUtility?, action: suspend CoroutineScope.() -> Unit) {
        if (!beenSetupAsPro) {
            runBlocking { action() }
        }
        // The guard latches only once ownsPro reads true, so the action repeats on each call until
        // then; a null utility keeps it false.
        beenSetupAsPro = iapUtility?.ownsPro ?: false
    }
}
