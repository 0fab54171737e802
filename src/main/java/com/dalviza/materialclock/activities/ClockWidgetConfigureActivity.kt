/*
 * Runs the setup screen for a new clock widget. It links three tabs to a view pager, opens on the
 * second page and shows the static wallpaper behind the pages. It also shows a tap instruction
 * toast, which is long only the first time. The result is set to canceled at the start, so leaving
 * early cancels the widget. The fragment callbacks do nothing.
 */
package com.dalviza.materialclock.activities

import android.app.WallpaperManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.widget.Toast
import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.adapters.CustomPagerAdapter
import com.dalviza.materialclock.fragments.SettingsFragment
import com.dalviza.materialclock.fragments.WidgetPickerFragment
import com.dalviza.materialclock.utilities.printy
import kotlinx.android.synthetic.main.clock_widget_configure.*
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class ClockWidgetConfigureActivity : BaseActivity(),
        WidgetPickerFragment.OnFragmentInteractionListener,
        SettingsFragment.OnFragmentInteractionListener {

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.clock_widget_configure)
        // Set before any other work, so closing the screen before a success result is set makes
        // the widget host drop the new widget.
        setResult(RESULT_CANCELED)
        // Top padding equal to the status bar height pushes the tabs below the status bar.
        tab_layout.setPadding(0, getStatusBarHeight(), 0, 0)
        tab_layout.addTab(tab_layout.newTab().setText(getText(R.string.unusual_tab_title)))
        tab_layout.addTab(tab_layout.newTab().setText(getText(R.string.classic_tab_title)))
        tab_layout.addTab(tab_layout.newTab().setText(getText(R.string.settings_tab_title)))
        tab_layout.tabGravity = TabLayout.GRAVITY_FILL
        // The page count comes from the tab count, so all three tabs must be added before this
        // line.
        val adapter = CustomPagerAdapter(supportFragmentManager, tab_layout.tabCount)
        view_pager.adapter = adapter
        // Swiping the pager selects the matching tab, and the listener below moves the pager when
        // a tab is tapped.
        view_pager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tab_layout))
        tab_layout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                view_pager.currentItem = tab.position
            }
        })
        // Index 1 opens on the second tab instead of the first.
        view_pager.currentItem = 1
    }

    override fun onStart() {
        super.onStart()
        // Show the static wallpaper behind the picker; skipped when a live wallpaper is set
        launch {
            try {
                val wallpaperManager = WallpaperManager.getInstance(this@ClockWidgetConfigureActivity)
                // A null wallpaperInfo means no live wallpaper is set, so only a static image is
                // drawn.
                if (wallpaperManager.wallpaperInfo==null) {
                    val wallpaperDrawable = wallpaperManager.drawable
                            // The drawable is read off the UI thread, then set on the image view
                            // from the UI thread.
                            launch(UI) { configure_activity_background.setImageDrawable(wallpaperDrawable) }}
            } catch (e: Exception) { printy("Wallpaper manager failed with exception message ${e.message}")}
        }
        val sharedPref = applicationContext.getSharedPreferences(C.SharedPrefKeys.GENERAL_PREFERENCES, Context.MODE_PRIVATE)
        var toastLength = Toast.LENGTH_SHORT
        // A missing key defaults to true and counts as the first run. The flag is cleared right
        // away, so only that first start gets the long toast.
        if (sharedPref.getBoolean(C.SharedPrefKeys.CONFIGURE_ACTIVITY_FIRST_RUN,true)){
            val editor = sharedPref.edit()
            editor.putBoolean(C.SharedPrefKeys.CONFIGURE_ACTIVITY_FIRST_RUN, false)
            editor.apply()
            toastLength = Toast.LENGTH_LONG
        }
        runOnUiThread {
            Toast.makeText(applicationContext, getString(R.string.tap_widget_instruction), toastLength).show()
        }
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // If the platform dimension is not found, the lookup returns 0 and the padding stays 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    override fun widgetPickerFragmentInteraction(uri: Uri) {}

    override fun onFragmentInteraction(uri: Uri) {}
}
