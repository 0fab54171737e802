/*
 * Shows previews of the clock widget styles in one group so the user can pick one for the
 * home-screen widget being configured. Widget definitions are parsed from a raw JSON resource and
 * filtered by the group passed in the fragment's arguments, and each match is inflated into a
 * scrollable layout. Tapping a preview stores its properties in shared preferences under the
 * widget id, refreshes that widget and finishes the host activity with RESULT_OK. The list is
 * rebuilt on every resume and again whenever the pro-ownership stream emits true, with each
 * rebuild cancelling and joining the one before it.
 */
package com.dalviza.materialclock.fragments

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.extensions.toPx
import com.dalviza.materialclock.utilities.GsonUtility
import com.dalviza.materialclock.utilities.WidgetProperties
import com.dalviza.materialclock.utilities.WidgetVisualManager
import com.dalviza.materialclock.widget_providers.ClockWidget

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.runBlocking
import kotlinx.coroutines.experimental.yield
import kotlinx.coroutines.experimental.android.UI

import org.apache.commons.io.IOUtils

import java.io.IOException

/**
 * Use the [WidgetPickerFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class WidgetPickerFragment : BaseFragment() {
    private var widgetGroup: String? = null
    private var listener: OnFragmentInteractionListener? = null
    private var appWidgetId = 0
    /**
     * Delay in milliseconds, counted from a rebuild's start time, before the progress bar may
     * appear while the list is still empty.
     */
    internal val minimumProgressWait = 250

    /**
     * Start time that the progress delay is measured from; it is reset on each resume.
     */
    private var launchTime = System.currentTimeMillis()

    internal var repopulateJob: Job? = null

    /**
     * Parsed lazily on first access, so the raw resource is read and decoded at most once per
     * fragment instance; `use` closes the stream after reading.
     */
    internal val wPropList:Array<WidgetProperties> by lazy {
        var fileString = ""

        try {
            this.context?.resources?.openRawResource(R.raw.widgets).use { stream ->
                fileString = IOUtils.toString(stream)
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }

        GsonUtility.gson.fromJson(fileString, Array<WidgetProperties>::class.java)
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, otherwise attaching throws a
     * RuntimeException.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_widget_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let {
            widgetGroup = it.getString(WIDGET_GROUP)
        }

        // The widget id comes from the extras of the intent that launched the host activity.
        val extras = activity?.intent?.extras
        if (extras != null) {
            appWidgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID)
        }
        // With no valid widget id there is nothing to configure, so the host activity is closed.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            activity?.finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // The subscription is bound to the lifecycle and rebuilds the list only when ownership is
        // true, so pro items are redrawn without their lock.
        iapUtility?.ownsProStream?.compose(this.bindToLifecycle<Boolean>())
            ?.filter { isPro -> isPro == true }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { pro -> repopulateWidgetList(launchTime) }
    }

    override fun onResume() {
        super.onResume()
        // Restarting the clock here makes the progress delay count from this resume.
        launchTime = System.currentTimeMillis()
        repopulateWidgetList(launchTime)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun repopulateWidgetList(launchTime:Long) = runBlocking<Unit> {
        this@WidgetPickerFragment.context
            ?.let {context ->
                val newLaunchTime = if (repopulateJob?.isActive == false)
                    System.currentTimeMillis()
                else launchTime
                // Kept before being replaced so that the new run can join it.
                val previousJob = repopulateJob
                repopulateJob?.cancel()
                repopulateJob = launch(UI) {
                    // The list is cleared only once the cancelled run has stopped and the items it
                    // already posted to the UI thread are in.
                    previousJob?.join()
                    yield()
                    this@WidgetPickerFragment.setupAsProOnlyOnce(iapUtility) {
                        view?.findViewById<ViewGroup>(R.id.widget_scrollable_layout)?.let { widgetScrollGroup ->
                            widgetScrollGroup.removeAllViews()
                            // This runs on the default dispatcher with the UI job as its parent,
                            // so cancelling repopulateJob also cancels the item loop.
                            launch(parent = this@launch.coroutineContext[Job]) {
                                wPropList
                                    .filter { it?.widgetGroup == this@WidgetPickerFragment.widgetGroup }
                                    .forEach { wProp ->
                                        val minimumTimeReached = System.currentTimeMillis() - newLaunchTime > this@WidgetPickerFragment.minimumProgressWait
                                        val indicatorVisible = view!!.findViewById<ProgressBar>(R.id.progress_indicator).visibility == View.VISIBLE
                                        val widgetsVisible = view!!.findViewById<LinearLayout>(R.id.widget_scrollable_layout).childCount > 0
                                        if (minimumTimeReached && !indicatorVisible && !widgetsVisible) {
                                            launch(UI) {
                                                view!!.findViewById<ProgressBar>(R.id.progress_indicator).visibility = View.VISIBLE
                                            }
                                        } else if (widgetsVisible && indicatorVisible) {
                                            launch(UI) {
                                                view!!.findViewById<ProgressBar>(R.id.progress_indicator).visibility = View.GONE
                                            }
                                        }
                                        // Checked before each item so that a cancelled run stops
                                        // adding views.
                                        if(this.isActive) {
                                            this@WidgetPickerFragment.addMenuWidgetItem(wProp, widgetScrollGroup, context)
                                        }
                                    }
                                // Hides the bar when the loop ends, in case no item did.
                                if(this.isActive) launch(UI){ view!!.findViewById<ProgressBar>(R.id.progress_indicator).visibility = View.GONE }
                            }
                        }
                    }
                }
            }
    }

    /**
     * Inflates and wires one preview on the calling background thread, then posts the addView call
     * to the UI thread.
     */
    internal fun addMenuWidgetItem(wProp: WidgetProperties, widgetScrollGroup: ViewGroup, context: Context) {
        val layoutInflater = activity?.layoutInflater
        val widgetInflatedView = layoutInflater?.inflate(
            R.layout.clock_widget,widgetScrollGroup, false)

        widgetInflatedView?.let {
            WidgetVisualManager.displayWidgetAsActive(
                it,ClockWidget.digitViewIds, wProp)

            // 15 is converted to pixels with toPx and applied as top and bottom padding only.
            val paddingInPixels = 15.toPx
            it.setPadding(0, paddingInPixels, 0, paddingInPixels)
            it.isClickable = true

            val createWidgetOnClickListener = View.OnClickListener {
                val widgetPrefs = activity!!.getSharedPreferences(
                    C.SharedPrefKeys.WIDGET_PREFERENCES, Context.MODE_PRIVATE)
                val editor = widgetPrefs.edit()
                val wPropJson = GsonUtility.gson.toJson(wProp)
                // The key is WIDGET_PROPERTIES followed by the widget id, so each widget instance
                // has its own entry. commit writes synchronously, so the data is stored before
                // updateAppWidget runs.
                editor.putString(C.SharedPrefKeys.WIDGET_PROPERTIES + appWidgetId, wPropJson)
                editor.commit()

                val appWidgetManager = AppWidgetManager.getInstance(context)
                ClockWidget.updateAppWidget(
                    context,appWidgetManager, appWidgetId)

                // Under the app-widget configuration protocol, the result must be RESULT_OK with
                // the widget id for the launcher to keep the widget.
                val resultValue = Intent()
                resultValue.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                activity?.setResult(Activity.RESULT_OK, resultValue)
                activity?.finish()
            }
            val getProOnClickListener = View.OnClickListener {
                iapUtility!!.showGetProDialogue(context)
            }

            // A pro style the user does not own shows the premium badge and opens the purchase
            // dialogue instead of creating the widget.
            if (wProp.isPro && !iapUtility!!.ownsPro) {
                val premiumIndicatorView = it.findViewById<ImageView>(R.id.premium_indicator)
                premiumIndicatorView.visibility = View.VISIBLE
                it.setOnClickListener(getProOnClickListener)
            } else it.setOnClickListener(createWidgetOnClickListener)

            // Views may only be added on the UI thread, and this method is called from the
            // background loop.
            activity?.runOnUiThread { widgetScrollGroup.addView(it) }
        }
    }

    interface OnFragmentInteractionListener {
        fun widgetPickerFragmentInteraction(uri: Uri)
    }

    companion object {
        private val WIDGET_GROUP = "widget_group"

        /**
         * The group is passed through the arguments bundle so that it survives re-creation and is
         * read back in onViewCreated.
         */
        fun newInstance(showsWidgetGroup: String): WidgetPickerFragment {
            val fragment =
                WidgetPickerFragment()
            val args = Bundle()
            args.putString(WIDGET_GROUP, showsWidgetGroup)
            fragment.arguments = args
            return fragment
        }
    }
}
