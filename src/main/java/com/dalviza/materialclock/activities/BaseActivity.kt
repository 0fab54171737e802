/*
 * Base activity that owns one IapUtility, created lazily on first access, and drives it through
 * the lifecycle. It refreshes purchase status on each resume, hands purchase data from a
 * successful buy result to it, and unbinds it on destroy.
 */
package com.dalviza.materialclock.activities

import android.app.Activity
import android.content.Intent
import com.dalviza.materialclock.C
import com.dalviza.materialclock.utilities.IapUtility
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity

abstract class BaseActivity : RxAppCompatActivity() {

    val iapUtility: IapUtility? by lazy {
        IapUtility(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == C.IAPKeys.BUY_INTENT_RESPONSE_CODE) {

            // A missing intent or extra becomes an empty string, which is still parsed when the
            // result is OK.
            val purchaseData = data?.getStringExtra("INAPP_PURCHASE_DATA") ?: ""

            if (resultCode == Activity.RESULT_OK) {
                iapUtility?.parseIapData(purchaseData)
            }

        }
    }

    override fun onResume() {
        super.onResume()
        //Always be updating!
        iapUtility?.updateIAPStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        iapUtility?.unbind()
    }

}
