/*
 * Tracks whether the user owns the pro in-app product by binding to the Play billing service,
 * reading its purchases and persisting a flag. updateIAPStatus binds on a background thread and
 * polls until the connection callback stores the binder or a time cap passes. It then scans the
 * owned list and calls setOwnsPro on a match. setOwnsPro emits true on ownsProStream and writes
 * the flag that ownsPro reads back. The binder, product id and cached preferences live in the
 * companion object, so all instances share them, and an instance must be built before a scan or
 * buy flow because its constructor fills PRO_ID.
 */
package com.dalviza.materialclock.utilities

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import android.widget.Toast
import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.factories.getProDialogue
import com.android.vending.billing.IInAppBillingService
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.json.JSONException
import org.json.JSONObject

class IapUtility(private val activity: Activity) {

    /**
     * Subscribers see only true values emitted after they subscribe; false is never emitted.
     */
    val ownsProStream: Subject<Boolean> = PublishSubject.create()
    /**
     * Both callbacks write the shared companion binder, so one instance's connection is visible to
     * every instance.
     */
    private var serviceConn: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
            appBillingService = null
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            appBillingService = IInAppBillingService.Stub.asInterface(service)
        }
    }
    val ownsPro: Boolean
        get() {
            if (iapPrefs == null) {
                iapPrefs = activity.getSharedPreferences(C.SharedPrefKeys.IN_APP_PURCHASES, 0)
            }
            return iapPrefs?.getBoolean(C.SharedPrefKeys.MATERIAL_CLOCK_PRO_STATUS, false) ?: false
        }

    init {
        // Each new instance overwrites the shared id that the static sendBuyIntent relies on.
        PRO_ID = activity.getString(R.string.pro_id)
    }

    fun updateIAPStatus() {
        val lock = activity
        val thread = Thread(Runnable {
            try {
                // Locking on the activity keeps two refreshes from the same activity from binding
                // and polling at once.
                synchronized(lock) {
                    val serviceIntent = Intent(C.IAPKeys.PLAY_BILL_BINDING_INTENT)
                    serviceIntent.`package` = C.IAPKeys.PLAY_BUNDLE_ID
                    activity.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)

                    val skuList = ArrayList<String>()
                    skuList.add(PRO_ID!!)
                    try {
                        var totalSleepTime = 0
                        val step = C.ConnectionAmounts.SLEEP_STEP_MILISECONDS
                        // With a step of 100 and a cap of 1000 this sleeps at most 10 times; if
                        // still unconnected, the !! below throws and the failure toast is shown.
                        while (appBillingService == null && totalSleepTime < C.ConnectionAmounts.MAX_WAIT_MILISECONDS) {
                            totalSleepTime += step
                            Thread.sleep(step.toLong())
                            Log.d("billing wait", (totalSleepTime / 1000f).toString())
                        }
                        //Get inventory list off the main thread; UI updates such as toasts go through runOnUiThread
                        val skuPurchases = appBillingService!!.getPurchases(3, activity.packageName, C.IAPKeys.IN_APP_PURCHASE_TYPE, null)
                        // Only a zero response code is processed; any other code leaves the stored
                        // flag untouched and shows nothing.
                        if (skuPurchases.getInt(C.IAPKeys.SKU_RESPONSE_CODE) == 0) {
                            val ownedList = skuPurchases.getStringArrayList(C.IAPKeys.SKU_PURCHASED_LIST)
                            if (ownedList != null) {
                                // Entries equal to the id match directly; any other entry is
                                // parsed as purchase JSON, and a malformed one throws into the
                                // catch below, ending the scan.
                                for (iapItem in ownedList) {
                                    if (iapItem == PRO_ID) {
                                        setOwnsPro()
                                    } else {
                                        //otherwise treat the item as purchase JSON
                                        val jsonObject = JSONObject(iapItem)
                                        val name = jsonObject.getString(C.IAPKeys.SKU_KEY_PRODUCT_ID)
                                        if (name == PRO_ID) {
                                            setOwnsPro()
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Posted to the UI thread because this block runs on the worker thread.
                        activity.runOnUiThread { failedPurchaseToast(activity).show() }
                    }

                }
            } catch (e: IllegalStateException) {
                val message = "Thread run failed due to $e"
                println(message)
            }
        })
        thread.start()
    }


    /**
     * parses the purchase data, marks pro as owned when the sku matches and shows a toast if parsing fails
     * @param purchaseData - input json string
     */
    fun parseIapData(purchaseData: String) {
        val sku: String
        try {
            val jo = JSONObject(purchaseData)
            sku = jo.getString(C.IAPKeys.SKU_KEY_PRODUCT_ID)
            // Other valid products are ignored silently; only malformed JSON shows the
            // parse-failure toast.
            if (sku == PRO_ID) {
                setOwnsPro()
            }
        } catch (e: JSONException) {
            failedParseToast(activity).show()
        }

    }

    fun unbind() {
        // Unbinds only while a binder is held.
        if (appBillingService != null) {
            activity.unbindService(serviceConn)
        }
    }

    fun showGetProDialogue(context: Context) {
        getProDialogue(context) {
            sendBuyIntent(activity)
        }.show()
    }

    private fun setOwnsPro() {
        // Can fire several times in one scan if several owned entries match.
        ownsProStream.onNext(true)
        val iapPrefs = activity.getSharedPreferences(C.SharedPrefKeys.IN_APP_PURCHASES, 0)
        val editor = iapPrefs.edit()
        editor.putBoolean(C.SharedPrefKeys.MATERIAL_CLOCK_PRO_STATUS, true)
        editor.apply()
    }

    companion object {
        var PRO_ID: String? = null
        private var iapPrefs: SharedPreferences? = null
        internal var appBillingService: IInAppBillingService? = null

        private fun sendBuyIntent(activity: Activity) {
            try {
                // Without a binder no bundle is requested and nothing happens, not even a toast.
                val buyIntentBundle = if (appBillingService != null) appBillingService!!.getBuyIntent(3, activity.packageName, PRO_ID, C.IAPKeys.IN_APP_PURCHASE_TYPE, "") else null
                val pendingIntent = buyIntentBundle?.getParcelable<PendingIntent>(C.IAPKeys.BUY_INTENT)
                if (pendingIntent != null) {
                    activity.startIntentSenderForResult(pendingIntent.intentSender,
                            C.IAPKeys.BUY_INTENT_RESPONSE_CODE, Intent(), 0, 0, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failedPurchaseToast(activity).show()
            }

        }

        internal fun failedPurchaseToast(ctx: Context): Toast {
            return Toast.makeText(ctx, R.string.fail_purchase, Toast.LENGTH_LONG)
        }

        private fun failedParseToast(ctx: Context): Toast {
            return Toast.makeText(ctx, R.string.fail_parse, Toast.LENGTH_LONG)
        }
    }
}
