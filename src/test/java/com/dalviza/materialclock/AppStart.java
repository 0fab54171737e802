/*
 * Opens MainActivity as a launcher would, with a store stub that owns nothing, and prints the
 * title, the card title and each tap option with its switch state and a (pro) tag. It then adds a
 * widget, opens the configure screen for that id, prints the tabs with the selected one in
 * brackets, and lists the styles of the open page's group once its rows are shown. Last it taps
 * the first style, prints the result the screen returned and prints each digit of the drawn widget
 * with its text and background colours.
 */
package com.dalviza.materialclock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dalviza.materialclock.activities.ClockWidgetConfigureActivity;
import com.dalviza.materialclock.activities.MainActivity;
import com.dalviza.materialclock.fragments.WidgetPickerFragment;
import com.dalviza.materialclock.utilities.GsonUtility;
import com.dalviza.materialclock.utilities.WidgetProperties;
import com.dalviza.materialclock.widget_providers.ClockWidget;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host: Robolectric stands in for Android, and this class does only the
 * host's part (the Play Store's billing service, the launcher, a home screen adding a widget) and
 * prints what a person would see. Not a test: run it on its own with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // A bare stub adds no owned items, so pro stays off and the premium markers are expected
        // to show.
        TestHost.install(new IInAppBillingService.Stub());

        MainActivity launcher = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        TestHost.waitForBilling(launcher);
        System.out.println("== " + launcher.getTitle());
        System.out.println(((TextView) launcher.findViewById(R.id.card_title)).getText());
        // Options come in the order the settings screen builds them: alarms, new alarm, calendar,
        // new event, default.
        for (View option : TestHost.tapOptions(launcher)) {
            boolean on = ((Switch) option.findViewById(R.id.setting_switch)).isChecked();
            // "on " is padded to three characters like "off", so the option names line up.
            System.out.println("  [" + (on ? "on " : "off") + "] " + ((TextView) option.findViewById(R.id.setting_text)).getText()
                    + premium(option.findViewById(R.id.premium_setting_indicator)));
        }

        // The new id is passed in the configure intent; ConfigureScreenTest shows the screen
        // closing without one.
        int widgetId = TestHost.addWidget();
        ClockWidgetConfigureActivity configure = Robolectric.buildActivity(ClockWidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        TestHost.waitForBilling(configure);
        TabLayout tabs = configure.findViewById(R.id.tab_layout);
        StringBuilder titles = new StringBuilder("== tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            String title = String.valueOf(tabs.getTabAt(i).getText());
            // The selected tab is bracketed, so the classic page opened first prints as "Unusual
            // [Classic] Settings".
            titles.append(' ').append(tabs.getSelectedTabPosition() == i ? "[" + title + "]" : title);
        }
        System.out.println(titles);

        ViewPager pager = configure.findViewById(R.id.view_pager);
        // Asks the pager's adapter for the fragment on the current page, so the rows read below
        // are that page's.
        Fragment open = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The page knows its group only through the "widget_group" argument.
        String group = open.getArguments().getString("widget_group");
        List<String> names = new ArrayList<>();
        // The picker's list holds the styles of every group, so only those of this page's group
        // are kept, in list order.
        for (WidgetProperties style : ((WidgetPickerFragment) open).getWPropList$materialclock()) {
            if (group.equals(style.getWidgetGroup())) {
                // Each style's name is read from its Gson JSON form under the key "name".
                names.add(new JSONObject(GsonUtility.INSTANCE.getGson().toJson(style)).getString("name"));
            }
        }
        ViewGroup list = open.getView().findViewById(R.id.widget_scrollable_layout);
        // Rows appear after the page is shown, so printing waits until there is one row per name;
        // row i is then printed with name i.
        TestHost.waitUntil(() -> list.getChildCount() == names.size());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + names.get(i) + premium(list.getChildAt(i).findViewById(R.id.premium_indicator)));
        }

        // On the classic page the first style is the free one, so the tap saves it and closes the
        // screen.
        System.out.println("== tap " + names.get(0));
        list.getChildAt(0).performClick();
        int resultCode = shadowOf(configure).getResultCode();
        // RESULT_OK is printed by name; any other code is printed as its number.
        System.out.println("configure screen returned " + (resultCode == Activity.RESULT_OK ? "RESULT_OK" : String.valueOf(resultCode))
                + " for widget " + shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)
                + (configure.isFinishing() ? ", and closed" : ""));

        // The widget's view comes from the shadow AppWidgetManager, so it shows what the last
        // update drew for this id.
        View widget = shadowOf(TestHost.widgets()).getViewFor(widgetId);
        System.out.println("== the widget:");
        for (int id : ClockWidget.Companion.getDigitViewIds()) {
            TextView digit = widget.findViewById(id);
            // Masking with 0xffffff drops the alpha byte, so 0xff212121 prints as #212121.
            System.out.println(String.format("  %s  text #%06X on #%06X", digit.getText(),
                    0xffffff & digit.getCurrentTextColor(), 0xffffff & ((ColorDrawable) digit.getBackground()).getColor()));
        }
    }

    /**
     * The marker counts only when VISIBLE; GONE and INVISIBLE both give an empty tag.
     */
    private static String premium(View marker) {
        return marker.getVisibility() == View.VISIBLE ? "  (pro)" : "";
    }
}
