/*
 * Service that redraws every ClockWidget instance on each start and then arranges its own restart
 * at the next whole minute. After the updates, onStartCommand posts a Runnable at a time from
 * calculateNextSwitch. That Runnable starts the service again, which re-enters onStartCommand and
 * repeats the cycle. The handler and calendar are static, so every instance shares them.
 */
package com.dalviza.materialclock.utility;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.dalviza.materialclock.widget_providers.ClockWidget;

public class UpdateClockWidgetService extends Service {
    private final String TAG = "CLOCK SERVICE";

    /**
     * Created lazily with no Looper argument, so it binds to the thread that first runs
     * onStartCommand.
     */
    private static Handler handler;
    private static Calendar calendar;

    private AppWidgetManager appWidgetManager;
    private int[] appWidgetIds;
    private Context context;

    public UpdateClockWidgetService() {
        super();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        appWidgetManager = AppWidgetManager.getInstance(this);
        context = getApplicationContext();
        ComponentName clockWidgetComponentName = new ComponentName(this, ClockWidget.class);
        // Ids are read again on every start, so the next pass picks up widgets added or removed
        // since the last minute.
        appWidgetIds = appWidgetManager.getAppWidgetIds(clockWidgetComponentName);

        Log.v(TAG, "STARTED");
        // lazy init
        if (handler == null){
            handler = new Handler();
        }

        if (calendar == null){
            calendar = new GregorianCalendar();
        }

        Log.v(TAG, "length of appWidgetIds " + Integer.toString(appWidgetIds.length));
        for (int appWidgetId : appWidgetIds) {
            Log.v(TAG, "appwidgetid:" + Integer.toString(appWidgetId));
            ClockWidget.Companion.updateAppWidget(context, appWidgetManager, appWidgetId);
        }

        // postAtTime expects an instant on the uptimeMillis clock, not wall-clock time, so
        // calculateNextSwitch converts to that base.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "runnable running");
                Intent updateServiceIntent = new Intent(context, UpdateClockWidgetService.class);
                context.startService(updateServiceIntent);
            }
        }, calculateNextSwitch());

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Measures the wall-clock gap to the next whole minute and adds it to uptimeMillis. For
     * example, at 10:15:42.300 the target is 10:16:00.000, so it returns uptime plus 17700. At
     * 10:59:30 the added minute rolls the hour over to 11:00:00. It needs calendar to be set,
     * which onStartCommand does first.
     */
    public long calculateNextSwitch() {
        // get the date/time now
        calendar.setTime(new Date());
        long currentTime = calendar.getTimeInMillis();
        // switch to event next minute
        calendar.add(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long targetTime = calendar.getTimeInMillis();
        // fire up in msecs uptime for the next event.
        return SystemClock.uptimeMillis() + (targetTime - currentTime);
    }
}
