/*
 * Builds a themed alert dialog offering the pro upgrade, but does not show it; the caller shows
 * it, and buyIntentAction runs when one of its two buttons is pressed.
 */
package com.dalviza.materialclock.factories

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import com.dalviza.materialclock.R

/**
 * Create the pro upgrade Alert dialogue
 */
fun getProDialogue(context: Context, buyIntentAction: () -> Unit): AlertDialog.Builder {
    // Lollipop and later use the app's dialog style; older versions fall back to the Holo dialog
    // theme.
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        AlertDialog.Builder(context, R.style.DialogWillOfTheWisp)
    } else {
        AlertDialog.Builder(context, android.R.style.Theme_Holo_Dialog)
    }
    builder
            .setMessage(R.string.pro_alert_dialog_text)
            .setNegativeButton(
                    R.string.pro_alert_dialog_negative
            ) { _, _ ->
                buyIntentAction()
            }
            .setPositiveButton(
                    R.string.pro_alert_dialog_positive
            ) { _, _ ->
            }
    return builder
}
