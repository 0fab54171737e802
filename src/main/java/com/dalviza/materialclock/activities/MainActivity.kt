/*
 * Shows the settings fragment in the main frame layout and sets the screen title. It finds the
 * fragment by tag so it does not add a second copy.
 */
package com.dalviza.materialclock.activities

import android.net.Uri
import android.os.Bundle
import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.fragments.SettingsFragment

class MainActivity : BaseActivity(), SettingsFragment.OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        title = getString(R.string.setting_label_name)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        var settings = supportFragmentManager.findFragmentByTag(C.FragmentTags.SETTINGS) as? SettingsFragment
        // After the activity is recreated, the fragment manager restores the fragment under its
        // tag, so a new one is added only when none is found.
        if (settings == null) {
            settings = SettingsFragment.newInstance()
            fragmentTransaction.add(R.id.main_frame_layout, settings, C.FragmentTags.SETTINGS)
        } else {
            fragmentTransaction.replace(R.id.main_frame_layout, settings)
        }
        fragmentTransaction.commit()
    }

    override fun onFragmentInteraction(uri: Uri) {}
}
