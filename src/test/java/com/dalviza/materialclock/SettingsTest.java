/*
 * Tests the settings screen in MainActivity, which @Before launches with a store stub owning
 * nothing. The helpers read the five tap options, their switches and the tap key saved in the
 * widget preferences. The tests check that recreation keeps a single settings fragment, that
 * exactly one switch is on at a time with the default taking over when none is, and that a premium
 * option without pro falls back and offers pro.
 */
package com.dalviza.materialclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.activities.MainActivity;
import com.dalviza.materialclock.fragments.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final String settingsTag = C.FragmentTags.INSTANCE.getSETTINGS();
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() throws Exception {
        TestHost.install(new IInAppBillingService.Stub());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.waitForBilling(controller.get());
    }

    /** Alarms, new alarm, calendar, new event, and the default last. */
    private List<Switch> switches() {
        List<Switch> switches = new ArrayList<>();
        for (View option : options()) switches.add(option.findViewById(R.id.setting_switch));
        return switches;
    }

    private List<View> options() {
        return TestHost.tapOptions(controller.get());
    }

    /**
     * Null until a tap key has been saved.
     */
    private String savedTapKey() {
        return TestHost.widgetPrefs()
                .getString(C.SharedPrefKeys.INSTANCE.getWIDGET_TAP_STARTS(), null);
    }

    /**
     * The rule under test is that this stays at exactly 1 after each change.
     */
    private int checkedCount() {
        int checked = 0;
        for (Switch option : switches()) if (option.isChecked()) checked++;
        return checked;
    }

    @Test
    public void settingsScreenKeepsOneFragmentAcrossRecreation() {
        MainActivity activity = controller.get();
        // The settings fragment is found by its tag, and the screen's title comes from
        // setting_label_name.
        assertEquals(activity.getString(R.string.setting_label_name), activity.getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(settingsTag) instanceof SettingsFragment);
        assertEquals("A tap on the widget opens", ((TextView) activity.findViewById(R.id.card_title)).getText().toString());

        // After recreation only one fragment exists, so the restored fragment is not added a
        // second time.
        controller.recreate();
        activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(settingsTag) instanceof SettingsFragment);
        // Five options, not ten: the rebuild clears the container first.
        assertEquals(5, options().size());
    }

    @Test
    public void oneTapOptionIsOnAndTheDefaultComesBack() throws Exception {
        // The widget is added so the redraw after a change can be clicked.
        int widgetId = TestHost.addWidget();
        List<Switch> switches = switches();
        // At first only the default, index 4, is on.
        assertTrue(switches.get(4).isChecked());
        assertEquals(1, checkedCount());

        // Turning an option on saves its key and turns the default off.
        switches.get(0).setChecked(true);
        assertEquals(C.WidgetTapIntentKeys.INSTANCE.getSTART_ALARM_CLOCK(), savedTapKey());
        assertFalse(switches.get(4).isChecked());
        assertEquals(1, checkedCount());
        // Every widget is drawn again with the new tap action.
        shadowOf(TestHost.widgets()).getViewFor(widgetId).findViewById(R.id.clock_layout).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        // Choosing another option turns the previous one off.
        switches.get(1).setChecked(true);
        assertEquals(C.WidgetTapIntentKeys.INSTANCE.getCREATE_NEW_ALARM(), savedTapKey());
        assertFalse(switches.get(0).isChecked());
        assertEquals(1, checkedCount());

        // Turning the only chosen option off brings the default back and saves the
        // configure-screen key.
        switches.get(1).setChecked(false);
        assertTrue(switches.get(4).isChecked());
        assertEquals(1, checkedCount());
        assertEquals(C.WidgetTapIntentKeys.INSTANCE.getSTART_CONFIGURE_ACTIVITY(), savedTapKey());
    }

    @Test
    public void premiumOptionWithoutProRevertsAndOffersPro() {
        List<View> options = options();
        // The alarm option is free; the calendar option carries the premium marker.
        assertEquals(View.GONE, options.get(0).findViewById(R.id.premium_setting_indicator).getVisibility());
        assertEquals(View.VISIBLE, options.get(2).findViewById(R.id.premium_setting_indicator).getVisibility());

        // Without pro the switch flips back, the default stays on, the configure-screen key is
        // saved and the pro dialog shows.
        switches().get(2).setChecked(true);
        assertFalse(switches().get(2).isChecked());
        assertTrue(switches().get(4).isChecked());
        assertEquals(C.WidgetTapIntentKeys.INSTANCE.getSTART_CONFIGURE_ACTIVITY(), savedTapKey());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.pro_alert_dialog_text),
                shadowOf(dialog).getMessage().toString());
    }
}
