/*
 * Collects fixed values used across the app into nested objects: connection wait timing, shared
 * preference file and entry names, widget tap intent actions, in-app billing keys and codes, a
 * sentinel string, widget group names and a fragment tag. Each value is a read-only property on a
 * singleton object, so it is reached through the object path, such as
 * C.IAPKeys.BUY_INTENT_RESPONSE_CODE.
 */
package com.dalviza.materialclock

/**
 * Class to hold static variables that are reused.
 */
class C {

    object ConnectionAmounts {

        val SLEEP_STEP_MILISECONDS = 100

        val MAX_WAIT_SECONDS = 15

        /**
         * Derived from the seconds value: 15 * 1000 gives 15000 milliseconds, which is 150 steps
         * of SLEEP_STEP_MILISECONDS.
         */
        val MAX_WAIT_MILISECONDS = MAX_WAIT_SECONDS * 1000

    }

    object SharedPrefKeys {

        val WIDGET_PREFERENCES = "WIDGET_PREFERENCES"

        val FOREGROUND_COLOR = "FOREGROUND_COLOR"

        val BACKGROUND_COLOR = "BACKGROUND_COLOR"

        val WIDGET_PROPERTIES = "WIDGET_PROPERTIES"

        val WIDGET_TAP_STARTS = "WIDGET_TAP_STARTS"

        val IN_APP_PURCHASES = "IN_APP_PURCHASES"

        val MATERIAL_CLOCK_PRO_STATUS = "MATERIAL_CLOCK_PRO_STATUS"

        val GENERAL_PREFERENCES = "GENERAL_PREFERENCES"

        val CONFIGURE_ACTIVITY_FIRST_RUN = "CA_FIRST_RUN"

    }

    object WidgetTapIntentKeys {

        val START_CONFIGURE_ACTIVITY = "START_CONFIGURE_ACTIVITY"

        val START_ALARM_CLOCK = "START_ALARM_CLOCK"

        val CREATE_NEW_ALARM = "CREATE_NEW_ALARM"

        val START_CALENDAR = "START_CALENDAR"

        val NEW_CALENDAR_REMINDER = "NEW_CALENDAR_REMINDER"

    }

    object IAPKeys {

        val IN_APP_PURCHASE_TYPE = "inapp"

        val SKU_KEY_PRODUCT_ID = "productId"

        val SKU_RESPONSE_CODE = "RESPONSE_CODE"

        val SKU_PURCHASED_LIST = "INAPP_PURCHASE_ITEM_LIST"

        val PLAY_BUNDLE_ID = "com.android.vending"

        /**
         * Concatenates to "com.android.vending.billing.InAppBillingService.BIND", and relies on
         * PLAY_BUNDLE_ID being declared above it, since object properties initialize in textual
         * order.
         */
        val PLAY_BILL_BINDING_INTENT = IAPKeys.PLAY_BUNDLE_ID + ".billing.InAppBillingService.BIND"

        val BUY_INTENT = "BUY_INTENT"

        /**
         * Request code that BaseActivity.onActivityResult compares against to recognize a
         * returning purchase flow.
         */
        val BUY_INTENT_RESPONSE_CODE = 1001

    }

    object Sentinels {

        val NOTHING_FOUND = "-0-"

    }

    object WidgetGroups {

        val UNUSUAL = "UNUSUAL"

        val CLASSIC = "CLASSIC"

    }

    object FragmentTags {

        val SETTINGS = "SETTINGS"

    }

}
