package com.dalviza.materialclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.extensions.ViewGroupExtKt;
import com.dalviza.materialclock.factories.WidgetTapOptionFactory;
import com.dalviza.materialclock.fragments.WidgetPickerFragment;
import com.dalviza.materialclock.utilities.IapUtility;
import com.dalviza.materialclock.widget_providers.ClockWidget;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part, as Android does it on a device: the Play Store's billing service bound to its
 * intent, widget ids, and the main looper and the background work run until a step is done.
 */
public final class TestHost {
    private TestHost() {
    }

    /** Binds billing to the billing intent, as an installed Play Store would. */
    public static void install(IInAppBillingService.Stub billing) throws Exception {
        // Caches that live as long as the app's process; each test gets a new app.
        clear(IapUtility.class, "iapPrefs");
        clear(IapUtility.class, "appBillingService");
        clear(ClockWidget.class, "prefs");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(C.IAPKeys.INSTANCE.getPLAY_BILL_BINDING_INTENT()).setPackage(C.IAPKeys.INSTANCE.getPLAY_BUNDLE_ID()),
                new ComponentName(C.IAPKeys.INSTANCE.getPLAY_BUNDLE_ID(), "InAppBillingService"), billing);
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity's billing check has reached the store and finished. */
    public static void waitForBilling(Activity activity) throws Exception {
        waitUntil(() -> IapUtility.Companion.getAppBillingService$materialclock() != null);
        synchronized (activity) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    public static int addWidget() {
        return shadowOf(widgets()).createWidget(ClockWidget.class, R.layout.clock_widget);
    }

    public static SharedPreferences widgetPrefs() {
        return prefs(C.SharedPrefKeys.INSTANCE.getWIDGET_PREFERENCES());
    }

    /** The tap options of the settings screen, in the order they are built. */
    public static List<View> tapOptions(Activity activity) {
        return ViewGroupExtKt.getViewsByTag(activity.findViewById(R.id.settings_container),
                WidgetTapOptionFactory.Companion.getTAP_OPTION_TAG());
    }

    public static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The list of styles of the picker tab that shows group. */
    public static ViewGroup styleList(FragmentActivity activity, String group) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WidgetPickerFragment && group.equals(fragment.getArguments().getString("widget_group"))) {
                return fragment.getView().findViewById(R.id.widget_scrollable_layout);
            }
        }
        throw new AssertionError("no tab for " + group);
    }

    /**
     * Robolectric's WallpaperManager keeps a set bitmap but hands out no drawable of it; a device
     * hands out the set wallpaper.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), getBitmap(WallpaperManager.FLAG_SYSTEM));
        }
    }
}
