/*
 * Builds the widget tap-behaviour settings as mutually exclusive switches added to a container,
 * and stores the chosen intent key in the widget preferences. Each create call inflates a row,
 * wires its switch listener and registers the switch in allSwitches; createDefaultOption adds the
 * configure-screen row and remembers it as defaultSwitch. Checking a switch unchecks the rest,
 * saves its key and refreshes the clock widgets. Unchecking the last one turns the default back
 * on, and premium rows open the upgrade dialog for users without pro.
 */
package com.dalviza.materialclock.factories

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.fragments.SettingsFragment
import com.dalviza.materialclock.utilities.IapUtility
import com.dalviza.materialclock.widget_providers.ClockWidget

/**
 * Use this class to Create widget tap options for use in fragments
 * Make sure to call createDefaultOption at the end of every widget option added
 */
class WidgetTapOptionFactory(
    val fragment: SettingsFragment,
    val inflater: LayoutInflater?,
    val container: ViewGroup?,
    val ownsPro: Boolean,
    val context: Context,
    val iapUtility: IapUtility
) {
    private var generalSharedPreferences: SharedPreferences? = null
    /**
     * Opens the widget preferences file on first access and reuses the cached instance after that.
     */
    private val sharedPreferences: SharedPreferences?
        get() {
            return if (generalSharedPreferences == null) {
                generalSharedPreferences = context.getSharedPreferences(
                    C.SharedPrefKeys.WIDGET_PREFERENCES,
                    Context.MODE_PRIVATE
                )
                generalSharedPreferences
            } else {
                generalSharedPreferences
            }
        }
    /**
     * Holds every switch created so far, including the default one; the listeners use it so that
     * only one switch stays checked.
     */
    private var allSwitches: MutableList<Switch> = mutableListOf()

    fun createTitle(text: String) {
        // Inflates the title layout straight into the container (attachToRoot true) and sets its
        // text; nothing happens when inflater is null.
        val cardTitle = inflater?.inflate(R.layout.setting_card_title, container, true)
                ?.findViewById<TextView>(R.id.card_title)
        cardTitle?.text = text
    }

    fun createTitle(stringId: Int) {
        val text = context.getString(stringId)
        createTitle(text)
    }

    /**
     * A call to this factory method requires
     * use case
     * val tapOption: View? = widgetTapOptionFactory.create(
     *      draweableIcon,
     *      R.string.value,
     *      true / false,
     *      intentKey
     * )
     * the value of the tapOption can be help for later purpose depending on business case
     */
    fun create(
        image: Int,
        settingTextResource: Int,
        isPremium: Boolean,
        intentKey: String,
        minSdk: Int = Build.VERSION_CODES.JELLY_BEAN_MR1
    ): View? {
        // Rows that need a newer platform are skipped and return null, and so is every row when
        // inflater is null.
        if (Build.VERSION.SDK_INT < minSdk) {
            return null
        }

        if (inflater != null) {
            // Pro comes from either the constructor flag or the IAP utility; disableSetting is
            // true only for premium rows when neither one grants pro.
            val userHasPro = ownsPro || iapUtility.ownsPro
            val disableSetting = !userHasPro && isPremium
            val tapOption = inflater.inflate(
                R.layout.widget_tap_option,
                container,
                false
            )
            val switch: Switch = tapOption.findViewById(R.id.setting_switch)
            val settingText: TextView = tapOption.findViewById(R.id.setting_text)
            val settingIcon = tapOption.findViewById<ImageView>(R.id.setting_icon)
            val premiumSettingsIndicator =
                tapOption.findViewById<ImageView>(R.id.premium_setting_indicator)
            val optionText = context.getString(settingTextResource)
            settingIcon.setBackgroundResource(image)
            settingText.text = optionText
            tapOption.tag = TAP_OPTION_TAG
            // Checking an allowed row unchecks the others, saves the key and updates the widgets.
            // Each unchecked row fires its own listener with false, which still finds this row
            // checked and does nothing. Checking a blocked row reverts it and shows the pro
            // dialog.
            switch.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked && !disableSetting) {
                    allSwitches.filter { it != switch }.forEach { it.isChecked = false }
                    saveIntentKeyToPrefs(intentKey)
                    ClockWidget.updateAppWidgets(context)
                } else if (isChecked && disableSetting) {
                    switch.isChecked = false
                    iapUtility.showGetProDialogue(context)
                } else if (!isChecked) {
                    checkAllSwitchStatuses()
                }
            }
            allSwitches.add(switch)
            // With no saved key the lookup falls back to START_CONFIGURE_ACTIVITY, so on first run
            // only that row starts checked. Setting isChecked here fires the listener above, which
            // saves the key and updates the widgets again.
            if (sharedPreferences?.getString(
                    C.SharedPrefKeys.WIDGET_TAP_STARTS,
                    C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY
                ) == intentKey
            ) {
                switch.isChecked = true
            }
            // The premium badge is hidden for usable rows and raised above the icon otherwise.
            if (!disableSetting) {
                premiumSettingsIndicator.visibility = View.GONE
            } else {
                premiumSettingsIndicator.bringToFront()
            }
            container?.addView(tapOption)
            return tapOption
        }
        return null
    }

    private var defaultSwitch: Switch? = null

    fun saveIntentKeyToPrefs(key: String) {
        val sharedPrefs = sharedPreferences
        val editor = sharedPrefs?.edit()
        editor?.putString(C.SharedPrefKeys.WIDGET_TAP_STARTS, key)
        editor?.commit()
    }

    /**
     * This creates the default value for the widget which is the configure screen of the settings
     */
    fun createDefaultOption() {
        // This row is not premium, so it is never blocked; create can still return null, which
        // leaves switch and defaultSwitch null.
        val defaultOption = create(
            R.drawable.settings,
            R.string.settings_show_widget_settings,
            false,
            C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY
        )
        val switch: Switch? = defaultOption?.findViewById(R.id.setting_switch)
        // Replaces the listener set inside create, so the default row saves
        // START_CONFIGURE_ACTIVITY and skips itself by comparing against defaultSwitch.
        switch?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                allSwitches.filter { it != defaultSwitch }.forEach { it.isChecked = false }
                saveIntentKeyToPrefs(C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY)
                ClockWidget.updateAppWidgets(context)
            } else {
                checkAllSwitchStatuses()
            }
        }
        // The switch is usually already checked by create, so this assignment normally fires no
        // listener.
        if (sharedPreferences?.getString(
                C.SharedPrefKeys.WIDGET_TAP_STARTS,
                C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY
            ) == C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY
        ) {
            // this is on by default
            switch?.isChecked = true
        }
        defaultSwitch = switch
        // to set this as on if all switches are off
    }

    private fun checkAllSwitchStatuses() {
        // For example, unchecking the only checked row leaves none on, so the default is checked
        // again and its listener saves START_CONFIGURE_ACTIVITY.
        if (allSwitches.none { it.isChecked })
            defaultSwitch?.isChecked = true
    }

    companion object {
        val TAP_OPTION_TAG = "TAP_OPTION_TAG"
    }
}
