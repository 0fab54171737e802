/*
 * Inflates the settings layout and fills its container with the widget-tap options, built by
 * WidgetTapOptionFactory: a title, four tap targets and the default option last. onResume builds
 * the list as free and onStart subscribes to the pro stream, rebuilding with ownsPro true once
 * ownership is reported, so both paths run through buildTapOptions and each clears the container
 * first. The host activity must implement OnFragmentInteractionListener; it is held from attach to
 * detach.
 */
package com.dalviza.materialclock.fragments

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.factories.WidgetTapOptionFactory

import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Lets the user choose what a tap on the widget opens.
 * Use the [SettingsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SettingsFragment : BaseFragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            // A host that does not implement the interface fails at attach time rather than later.
            throw RuntimeException(
                context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment manager; attaching here as well
        // would add it twice.
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the options once ownership of pro becomes true, so the premium ones unlock.
        iapUtility?.ownsProStream?.compose(this.bindToLifecycle<Boolean>())
            ?.filter { isPro -> isPro == true }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { pro -> buildTapOptions(pro) }
    }

    override fun onResume() {
        super.onResume()
        // Each resume draws the options as free; a later true from the pro stream in onStart
        // redraws them unlocked.
        buildTapOptions(false)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Clears the container first, so a rebuild never doubles the options.
     */
    private fun buildTapOptions(ownsPro: Boolean) {
        // The whole build runs inside the block given to setupAsProOnlyOnce, with the same
        // iapUtility.
        setupAsProOnlyOnce(iapUtility) {
            // The view is null before onCreateView and after the view is destroyed, and then
            // nothing is built.
            val container = view?.findViewById<ViewGroup>(R.id.settings_container)
            val iap = iapUtility
            // The local copy of iapUtility keeps the null check valid for the factory call below.
            if (container != null && iap != null) {
                container.removeAllViews()
                val factory = WidgetTapOptionFactory(
                    this@SettingsFragment, layoutInflater, container, ownsPro, container.context, iap)
                factory.createTitle(R.string.settings_widget_tap_title)
                // Showing the alarms needs AlarmClock.ACTION_SHOW_ALARMS, which came with KitKat.
                factory.create(R.drawable.alarm, R.string.settings_show_alarms, false,
                    C.WidgetTapIntentKeys.START_ALARM_CLOCK, Build.VERSION_CODES.KITKAT)
                // No minimum API is given here, unlike the show-alarms option above.
                factory.create(R.drawable.alarm_add, R.string.settings_new_alarm, false,
                    C.WidgetTapIntentKeys.CREATE_NEW_ALARM)
                // The third argument is true only for the calendar and new-event options;
                // SettingsTest shows the calendar option carrying the premium marker.
                factory.create(R.drawable.calendar, R.string.settings_show_calendar, true,
                    C.WidgetTapIntentKeys.START_CALENDAR)
                factory.create(R.drawable.event, R.string.settings_new_event, true,
                    C.WidgetTapIntentKeys.NEW_CALENDAR_REMINDER)
                // The default comes last, so it is the fifth option that SettingsTest finds
                // switched on at first.
                factory.createDefaultOption()
            }
        }
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
