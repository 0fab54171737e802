/*
 * Tests how owning pro, reported by a scripted store, unlocks premium styles and options. Store
 * blocks getPurchases on a one-count latch until the test releases it, adds its owned items to the
 * stub's answer, and records the item it is asked to sell. premiumMarkers walks the whole window
 * for visible premium markers, and purchaseResult feeds a purchase result straight into
 * onActivityResult, so stored ownership and the markers can be checked before and after each
 * answer.
 */
package com.dalviza.materialclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.activities.BaseActivity;
import com.dalviza.materialclock.activities.ClockWidgetConfigureActivity;
import com.dalviza.materialclock.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /** The store as the tests want it: it may own items, and it notes what it is asked to sell. */
    static class Store extends IInAppBillingService.Stub {
        /**
         * Item ids added to every purchases answer; fill it before installing the store.
         */
        final List<String> owned = new ArrayList<>();
        /**
         * One countDown releases every getPurchases call, now and later.
         */
        final CountDownLatch answer = new CountDownLatch(1);
        String askedToSell;

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            try {
                // Blocks the caller until the test counts the latch down, so the state before the
                // store answers can be checked.
                answer.await();
            } catch (InterruptedException e) {
                // An interrupt fails the call rather than answering without the owned items.
                throw new IllegalStateException(e);
            }
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // The stub's bundle already holds the purchased list; owned items are appended to it.
            purchases.getStringArrayList(C.IAPKeys.INSTANCE.getSKU_PURCHASED_LIST()).addAll(owned);
            return purchases;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Records the item id and still returns the stub's answer, which opens no buy screen.
            askedToSell = sku;
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }
    }

    private final Store store = new Store();
    private final String proId = RuntimeEnvironment.getApplication().getString(R.string.pro_id);

    private boolean ownsPro() {
        return TestHost.prefs(C.SharedPrefKeys.INSTANCE.getIN_APP_PURCHASES())
                .getBoolean(C.SharedPrefKeys.INSTANCE.getMATERIAL_CLOCK_PRO_STATUS(), false);
    }

    private List<View> premiumMarkers(Activity activity) {
        List<View> shown = new ArrayList<>();
        collectPremiumMarkers(activity.getWindow().getDecorView(), shown);
        return shown;
    }

    private void collectPremiumMarkers(View view, List<View> shown) {
        // Both the style-list marker and the settings-option marker count.
        boolean marker = view.getId() == R.id.premium_indicator || view.getId() == R.id.premium_setting_indicator;
        if (marker && view.getVisibility() == View.VISIBLE) shown.add(view);
        if (view instanceof ViewGroup) {
            // Recurses through every child, so markers at any depth are found.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectPremiumMarkers(((ViewGroup) view).getChildAt(i), shown);
        }
    }

    private void purchaseResult(BaseActivity activity, int resultCode, String purchaseData) {
        // The result goes in with the buy request code, and its purchase JSON travels under
        // "INAPP_PURCHASE_DATA".
        shadowOf(activity).callOnActivityResult(C.IAPKeys.INSTANCE.getBUY_INTENT_RESPONSE_CODE(), resultCode,
                new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData));
    }

    @Test
    public void anOwnedProItemIsStoredAndTheOptionsRebuildUnlocked() throws Exception {
        // Pro is owned before the store is installed, so its first answer already lists it.
        store.owned.add(proId);
        TestHost.install(store);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While the store is held back, the options are drawn locked.
        TestHost.waitUntil(() -> !premiumMarkers(activity).isEmpty());

        store.answer.countDown();
        TestHost.waitForBilling(activity);
        assertTrue(ownsPro());
        // After the answer, ownership is stored and the options are rebuilt with no markers.
        TestHost.waitUntil(() -> premiumMarkers(activity).isEmpty());
    }

    @Test
    public void onlyAGoodPurchaseOfProUnlocksThePicker() throws Exception {
        // Released before install, so getPurchases answers at once with nothing owned.
        store.answer.countDown();
        TestHost.install(store);
        int widgetId = TestHost.addWidget();
        ClockWidgetConfigureActivity activity = Robolectric.buildActivity(ClockWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        TestHost.waitForBilling(activity);
        ViewGroup classic = TestHost.styleList(activity, C.WidgetGroups.INSTANCE.getCLASSIC());
        TestHost.waitUntil(() -> classic.getChildCount() == 25);
        assertFalse(premiumMarkers(activity).isEmpty());

        // Data that is not JSON shows the fail_parse toast and stores nothing.
        purchaseResult(activity, Activity.RESULT_OK, "not json");
        assertEquals(activity.getString(R.string.fail_parse), ShadowToast.getTextOfLatestToast());
        purchaseResult(activity, Activity.RESULT_OK, "{\"productId\":\"another_item\"}");
        // Another item with RESULT_OK and pro with RESULT_CANCELED both leave pro unowned.
        purchaseResult(activity, Activity.RESULT_CANCELED, "{\"productId\":\"" + proId + "\"}");
        assertFalse(ownsPro());

        purchaseResult(activity, Activity.RESULT_OK, "{\"productId\":\"" + proId + "\"}");
        assertTrue(ownsPro());
        // A good pro purchase rebuilds the picker: still 25 rows, not doubled, and no markers.
        TestHost.waitUntil(() -> classic.getChildCount() == 25 && premiumMarkers(activity).isEmpty());
    }

    @Test
    public void theBuyButtonAsksTheStoreForPro() throws Exception {
        store.answer.countDown();
        TestHost.install(store);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.waitForBilling(activity);
        ((Switch) TestHost.tapOptions(activity).get(3).findViewById(R.id.setting_switch)).setChecked(true);

        // The negative button is the one that asks the store to sell pro.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestHost.waitUntil(() -> store.askedToSell != null);
        assertEquals(proId, store.askedToSell);
        // This store has nothing to sell: no buy screen opens.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
