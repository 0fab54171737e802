/*
 * Shows the current time as four separately styled digits in a home-screen clock widget and
 * redraws them every minute. A repeating RTC alarm broadcasts CLOCK_UPDATE about once a minute,
 * and onReceive redraws every instance when it arrives. Handler callbacks timed to the next whole
 * minute cover the gap between the alarm's firing time and the real minute change. Drawing goes
 * from updateAppWidgets to updateAppWidget, which reads each widget's digit styles from shared
 * preferences and attaches a tap PendingIntent chosen by a stored key. The companion keeps the
 * preferences object in a static field across calls.
 */
package com.dalviza.materialclock.widget_providers

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.AlarmClock
import android.text.Html
import android.text.Spanned
import android.text.format.DateFormat
import android.util.Log
import android.widget.RemoteViews

import com.dalviza.materialclock.C
import com.dalviza.materialclock.R
import com.dalviza.materialclock.activities.ClockWidgetConfigureActivity
import com.dalviza.materialclock.utilities.DigitStyle
import com.dalviza.materialclock.utilities.printy
import com.dalviza.materialclock.utilities.WidgetProperties
import com.dalviza.materialclock.utilities.WidgetVisualManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Implementation of Clock Homescreen Widget for repeated functionality
 */
class ClockWidget : AppWidgetProvider() {

    private val MILLISECONDS_IN_SECOND = 1000

    /**
     * One minute in milliseconds (60,000). It is the alarm interval and also the spacing between
     * the extra handler redraws.
     */
    private val TICK = MILLISECONDS_IN_SECOND * 60

    /**
     * Every call builds an equal PendingIntent (same action, component and request code 0), so
     * cancel in onUpdate and onDisabled matches the alarm set with setRepeating.
     */
    private fun createClockTickIntent(ctx : Context): PendingIntent {
        val intent = Intent(CLOCK_UPDATE, null, ctx, javaClass)

        // PendingIntent is broadcast, when used by AlarmManager
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Redraws now, then schedules timesLater more redraws: the first just after the next minute
     * boundary and each later one a TICK after that. For example, at 10:15:40 with timesLater 2,
     * redraws run at about 10:16:00 and 10:17:00. The no-argument Handler posts to the calling
     * thread's Looper.
     */
    private fun updateNowAndLater(timesLater: Int, context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        updateAppWidgets(context, appWidgetManager, appWidgetIds)

        for (i in 0 until timesLater) {
            val runnable = Runnable { updateAppWidgets(context, appWidgetManager, appWidgetIds) }
            // The extra 1 ms lands the callback just past the boundary, so the new minute has
            // already started when the digits are formatted.
            Handler().postAtTime(runnable, calculateNextSwitch() + (TICK * i) + 1)
        }
    }

    /**
     * Returns the next whole minute on the wall clock, converted to the uptime clock that
     * Handler.postAtTime uses. For example, at 10:15:40.250 the target is 10:16:00.000, so 19,750
     * ms is added to the current uptime.
     */
    private fun calculateNextSwitch() : Long {
        val cal  = GregorianCalendar()
        cal.time = Date()

        val currentTime = cal.timeInMillis
        Log.v("time", "original time " + cal.time.toString())

        // Adding a minute before zeroing the seconds rounds up. At exactly 10:15:00.000 the target
        // is 10:16:00, a full 60 s away, so the delay is never zero.
        cal.add(Calendar.MINUTE, 1)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)


        val targetTime = cal.timeInMillis

        Log.v("time", "set next time " + cal.time.toString())
        Log.v("time", "----------------")

        return SystemClock.uptimeMillis() + (targetTime - currentTime)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        var am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // Cancelling before setting leaves one repeating alarm, however many times onUpdate runs.
        am.cancel(createClockTickIntent(context))

        // This is the trick, which sends broadcast
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + TICK, TICK.toLong(), createClockTickIntent(context))

        // The first alarm fires only a TICK from now and is not aligned to the minute. The two
        // handler redraws keep the display correct at the minute changes until then.
        updateNowAndLater(2, context, appWidgetManager, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        // Stop the clock tick alarm when the last widget is disabled
        super.onDisabled(context)
        var am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Uses the same PendingIntent identity as in onUpdate, so this call removes the tick
        // alarm.
        am.cancel(createClockTickIntent(context))
    }

    override fun onReceive(ctx: Context, intent: Intent)
    {
        // The base class passes the standard widget broadcasts on to onUpdate, onDeleted and the
        // other callbacks. Only the custom CLOCK_UPDATE action is handled below.
        super.onReceive(ctx, intent)
        printy("i did receive tha package. no worries")

        if (CLOCK_UPDATE.equals(intent.action)) {

            val thisAppWidget = getComponentName(ctx)
            val appWidgetManager = AppWidgetManager.getInstance(ctx);
            // The tick broadcast carries no widget ids, so they are looked up again each time. An
            // empty array means nothing gets drawn.
            val ids = appWidgetManager.getAppWidgetIds(thisAppWidget)

            // One later redraw at the next minute boundary. The following alarm takes over after
            // that.
            updateNowAndLater(1, ctx, appWidgetManager, ids)
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // do nothing, on widget deleted
    }

    override fun onEnabled(context: Context) {
        // do nothing, on widget enabled
    }

    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        // do nothing, on widget restored
    }

    companion object {

        /**
         * This action string must be the same in createClockTickIntent and in the check in
         * onReceive, or the ticks are ignored.
         */
        val CLOCK_UPDATE = "com.dalviza.materialclock.CLOCK_UPDATE"
        private var dateFormat: DateFormat? = null

        private val startHandler : Handler? = null;

        /**
         * Filled in lazily by updateAppWidget and then reused for as long as the process lives.
         */
        private var prefs : SharedPreferences? = null;

        /**
         * Positions 0–3 hold hour tens, hour ones, minute tens and minute ones. The same index
         * selects the digit's style through getStyleForDigit.
         */
        var digitViewIds = intArrayOf(R.id.first_digit, R.id.second_digit, R.id.third_digit, R.id.fourth_digit)

        private fun getComponentName(ctx: Context) : ComponentName {
            return ComponentName(ctx.packageName, ClockWidget::class.java.name)
        }

        fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {

            val views = RemoteViews(context.packageName, R.layout.clock_widget)

            if (dateFormat == null) dateFormat = DateFormat()

            val date = Date()
            // HH gives 00–23 and hh gives 01–12. Both always have two characters, so indexes 0 and
            // 1 exist. For example, 9:05 pm in 12-hour mode gives "09" and "05", which become the
            // digits 0, 9, 0, 5.
            val hour = if (DateFormat.is24HourFormat(context)) "HH" else "hh"
            val minute = "mm"
            val hours = SimpleDateFormat(hour, Locale.getDefault()).format(date)
            val minutes = SimpleDateFormat(minute, Locale.getDefault()).format(date)

            val timeDigits = arrayOf(hours[0], hours[1], minutes[0], minutes[1])

            // get widget preferences of that particular widget
            if (prefs == null)
                prefs = context.getSharedPreferences(C.SharedPrefKeys.WIDGET_PREFERENCES, Context.MODE_PRIVATE)
            // Styles are loaded per widget, keyed by appWidgetId, so each instance can look
            // different.
            val wProp = WidgetProperties.loadFromPrefs(prefs!!, appWidgetId)

            for (i in digitViewIds.indices) {
                views.setTextViewText(digitViewIds[i], getStyledDigit(timeDigits[i].toString(), wProp.getStyleForDigit(i)))
            }

            // the tap intent
            var tapIntent : Intent? = getIntentFromKey(C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY, appWidgetId, context)

            views.setBoolean(appWidgetId, "setClickable", true)

            if (prefs != null) {

                // The tap action comes from one shared key, not a per-widget one, and defaults to
                // opening the configure activity.
                val tapKey: String? = prefs?.getString(C.SharedPrefKeys.WIDGET_TAP_STARTS, C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY)

                tapIntent = getIntentFromKey(tapKey!!, appWidgetId, context)
                // Needs FLAG_ACTIVITY_NEW_TASK because the widget host starts the activity from
                // outside any task. The safe call skips this when getIntentFromKey returned null.
                tapIntent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            // create pending intent from the assigned intent from the widget tap
            // using the appWidgetId as the pending intent id should make each pendingIntent unique
            val pendingIntent = PendingIntent.getActivity(context, appWidgetId, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT)

            // whole widget is one big clickable object
            views.setOnClickPendingIntent(R.id.clock_layout, pendingIntent)

            WidgetVisualManager.displayWidgetAsActive(views, digitViewIds, wProp)
            // Pushes the full RemoteViews in a single call, replacing whatever the host showed
            // before for this widget.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        // maps a tap key to the intent it should start
        private fun getIntentFromKey(key : String, appWidgetId :Int, context :Context ): Intent? {
            // Any key not listed here falls through and returns null.
            when(key) {
                C.WidgetTapIntentKeys.START_CONFIGURE_ACTIVITY -> return getConfigureIntent(appWidgetId, context)
                C.WidgetTapIntentKeys.START_ALARM_CLOCK -> return Intent(AlarmClock.ACTION_SHOW_ALARMS)
                C.WidgetTapIntentKeys.CREATE_NEW_ALARM -> return Intent(AlarmClock.ACTION_SET_ALARM)
                C.WidgetTapIntentKeys.START_CALENDAR -> return getCalendarIntent()
                C.WidgetTapIntentKeys.NEW_CALENDAR_REMINDER -> return getReminderIntent()
            }

            return null
        }

        private fun getConfigureIntent(appWidgetId: Int?, context: Context): Intent {
            // The widget id extra tells the configure activity which instance to edit.
            return Intent(context, ClockWidgetConfigureActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }

        private fun getReminderIntent(): Intent {
            val calIntent = Intent()
            // The event item MIME type with ACTION_EDIT asks for an editor for a new calendar
            // event.
            calIntent.type = "vnd.android.cursor.item/event"
            calIntent.action = Intent.ACTION_EDIT
            return calIntent
        }

        private fun getCalendarIntent(): Intent {
            val calIntent = Intent(Intent.ACTION_MAIN)
            // ACTION_MAIN with CATEGORY_APP_CALENDAR launches the device's calendar app.
            calIntent.addCategory(Intent.CATEGORY_APP_CALENDAR)
            return calIntent
        }

        /**
         * Wraps the digit in HTML tags matching the typeface of its style
         * and returns it as a Spanned
         */
        private fun getStyledDigit(digit: String, digitStyle: DigitStyle): Spanned {
            val unformattedHtmlBold = "<b>%s</b>"
            val unformattedHtmlItalic = "<i>%s</i>"
            val unformattedHtmlBoldItalic = "<b><i>%s</i></b>"
            val unformattedHtmlNormal = "%s"


            val formattedHtml : String

            // Any typeface value other than the four listed falls back to bold.
            when(digitStyle.typeface) {
                Typeface.NORMAL -> formattedHtml = String.format(unformattedHtmlNormal, digit)
                Typeface.BOLD -> formattedHtml = String.format(unformattedHtmlBold, digit)
                Typeface.ITALIC -> formattedHtml = String.format(unformattedHtmlItalic, digit)
                Typeface.BOLD_ITALIC -> formattedHtml = String.format(unformattedHtmlBoldItalic, digit)
                else -> formattedHtml = String.format(unformattedHtmlBold, digit)
            }

            val returnFormattedSpan : Spanned
            // The single-argument fromHtml is deprecated from Android N onward, so newer devices
            // get the explicit legacy mode, which behaves the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                returnFormattedSpan = Html.fromHtml(formattedHtml, Html.FROM_HTML_MODE_LEGACY)
            } else {
                returnFormattedSpan = Html.fromHtml(formattedHtml)
            }

            return returnFormattedSpan
        }

        /**
         * A null manager is replaced by getInstance, and null ids by every id bound to this
         * provider. The handler callbacks pass both values explicitly.
         */
        fun updateAppWidgets(ctx :Context, pAppWidgetManager : AppWidgetManager? = null, pAppWidgetIds: IntArray? = null) {
            var appWidgetManager = pAppWidgetManager
            var appWidgetIds = pAppWidgetIds

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(ctx)
            }

            if (appWidgetIds == null) {
                appWidgetIds = appWidgetManager?.getAppWidgetIds(getComponentName(ctx))
            }

            // An empty id array makes this loop do nothing.
            for (appWidgetId in appWidgetIds!!) {
                updateAppWidget(ctx, appWidgetManager!!, appWidgetId)
            }
        }

    }
}
