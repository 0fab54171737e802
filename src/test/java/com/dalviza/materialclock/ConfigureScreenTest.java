/*
 * Tests the configure screen that opens when a widget is added, using a store stub with no owned
 * items and a fresh widget id per test. open builds the activity through setup and waits for
 * billing; openListed also waits until the classic and unusual pages have filled their lists,
 * which each later step assumes. The tests cover the tabs, the wallpaper backdrop and the hint
 * toast, closing without an id, lists that stay single after pause and resume, saving a free
 * style, and a premium style that offers pro instead.
 */
package com.dalviza.materialclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.activities.ClockWidgetConfigureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.Wallpaper.class)
public class ConfigureScreenTest {
    /**
     * Group keys that TestHost.styleList uses to find each page's list.
     */
    private final String classic = C.WidgetGroups.INSTANCE.getCLASSIC();
    private final String unusual = C.WidgetGroups.INSTANCE.getUNUSUAL();
    private int widgetId;

    @Before
    public void installHost() throws Exception {
        TestHost.install(new IInAppBillingService.Stub());
        widgetId = TestHost.addWidget();
    }

    /**
     * setup takes the activity through create, start and resume before billing is awaited.
     */
    private ActivityController<ClockWidgetConfigureActivity> open(Intent intent) throws Exception {
        ActivityController<ClockWidgetConfigureActivity> controller =
                Robolectric.buildActivity(ClockWidgetConfigureActivity.class, intent).setup();
        TestHost.waitForBilling(controller.get());
        return controller;
    }

    private ClockWidgetConfigureActivity openListed() throws Exception {
        ClockWidgetConfigureActivity activity = open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).get();
        // 25 classic and 4 unusual rows are the full lists, so the screen counts as ready only
        // once both pages are filled.
        TestHost.waitUntil(() -> TestHost.styleList(activity, classic).getChildCount() == 25
                && TestHost.styleList(activity, unusual).getChildCount() == 4);
        return activity;
    }

    @Test
    public void addingAWidgetOpensOnClassicOverTheWallpaper() throws Exception {
        // Any bitmap will do; the test only waits for the background image view to get a drawable.
        Bitmap wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(wallpaper);
        ClockWidgetConfigureActivity activity = openListed();

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Unusual", tabs.getTabAt(0).getText().toString());
        assertEquals("Classic", tabs.getTabAt(1).getText().toString());
        assertEquals("Settings", tabs.getTabAt(2).getText().toString());
        // The screen opens on index 1, the classic tab, not on the first tab.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        TestHost.waitUntil(() -> ((ImageView) activity.findViewById(R.id.configure_activity_background)).getDrawable() != null);
        assertEquals(activity.getString(R.string.tap_widget_instruction), ShadowToast.getTextOfLatestToast());
        // The first opening shows the tap hint as a long toast.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        activity.finish();
        // A second opening shows the same hint as a short toast.
        openListed();
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void withoutAValidWidgetIdTheScreenCloses() throws Exception {
        // The intent has no widget id, so the screen finishes at once.
        assertTrue(open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).get().isFinishing());
    }

    @Test
    public void eachTabListsItsStylesOnceAfterPauseAndResume() throws Exception {
        // No action is set; the widget id alone is enough to open the screen.
        ActivityController<ClockWidgetConfigureActivity> controller =
                open(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ClockWidgetConfigureActivity activity = controller.get();
        controller.pause().resume();
        TestHost.waitUntil(() -> TestHost.styleList(activity, classic).getChildCount() == 25);
        // The sleep and the condition that holds at once give any second fill after pause and
        // resume time to land, so doubled rows would show in the counts below.
        Thread.sleep(300);
        TestHost.waitUntil(() -> true);
        assertEquals(25, TestHost.styleList(activity, classic).getChildCount());
        assertEquals(4, TestHost.styleList(activity, unusual).getChildCount());
        // Two levels up from the classic list is its page, which holds the progress indicator.
        View classicPage = (View) TestHost.styleList(activity, classic).getParent().getParent();
        assertEquals(View.GONE, classicPage.findViewById(R.id.progress_indicator).getVisibility());
    }

    @Test
    public void aFreeStyleIsStoredDrawnAndReturned() throws Exception {
        ClockWidgetConfigureActivity activity = openListed();
        // The first classic style, "Cloud", is free, so one tap saves it, returns the id and
        // closes.
        TestHost.styleList(activity, classic).getChildAt(0).performClick();

        String json = TestHost.widgetPrefs()
                .getString(C.SharedPrefKeys.INSTANCE.getWIDGET_PROPERTIES() + widgetId, null);
        assertTrue(json, json.contains("\"name\":\"Cloud\""));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
        TextView digit = shadowOf(TestHost.widgets()).getViewFor(widgetId).findViewById(R.id.first_digit);
        // Cloud draws dark text 0xff212121 on a white background.
        assertEquals(0xff212121, digit.getCurrentTextColor());
        assertEquals(0xffffffff, ((ColorDrawable) digit.getBackground()).getColor());
    }

    @Test
    public void aPremiumStyleWithoutProOffersPro() throws Exception {
        ClockWidgetConfigureActivity activity = openListed();
        ViewGroup list = TestHost.styleList(activity, classic);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.premium_indicator).getVisibility());
        // The second classic style carries the premium marker.
        View stormCloud = list.getChildAt(1);
        assertEquals(View.VISIBLE, stormCloud.findViewById(R.id.premium_indicator).getVisibility());

        // Without pro, a tap opens a dialog, keeps the screen open and saves nothing for this
        // widget.
        stormCloud.performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(TestHost.widgetPrefs()
                .contains(C.SharedPrefKeys.INSTANCE.getWIDGET_PROPERTIES() + widgetId));
    }
}
