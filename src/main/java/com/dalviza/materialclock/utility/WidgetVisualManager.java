/*
 * Applies a theme's colors to a set of TextViews and then hides the loading view, in two parallel
 * forms. One form records the changes on a RemoteViews for a home-screen widget; the other sets
 * them directly on an inflated View tree.
 */
package com.dalviza.materialclock.utility;

import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalviza.materialclock.R;

public class WidgetVisualManager {
    /**
     * Skips the view when either color is 0, which is fully transparent black; #000000 parsed from
     * hex still applies. The background goes through setInt by method name because RemoteViews
     * only records calls to run when the layout is applied.
     */
    private static void setColorInTextView(RemoteViews rv, int viewResource, int backgroundColor, int foregroundColor){
        if (backgroundColor != 0 && foregroundColor != 0) {
            rv.setInt(viewResource, "setBackgroundColor", backgroundColor);
            rv.setTextColor(viewResource, foregroundColor);
        }
    }

    private static void setColorInTextView(View rootView, int viewResource, int backgroundColor, int foregroundColor){
        // Each id must name a TextView under rootView. This form applies the colors even when one
        // of them is 0.
        TextView view = rootView.findViewById(viewResource);
        view.setBackgroundColor(backgroundColor);
        view.setTextColor(foregroundColor);
    }

    private static void setColorsInTextViews(RemoteViews rv, int[] viewResources, int backgroundColor, int foregroundColor) {
        for (int viewResource : viewResources) {
            setColorInTextView(rv, viewResource, backgroundColor, foregroundColor);
        }
    }

    public static void setColorsInTextViews(View rootView, int[] viewResources, int backgroundColor, int foregroundColor){
        for (int viewResource : viewResources) {
            setColorInTextView(rootView, viewResource, backgroundColor, foregroundColor);
        }
    }

    public static void displayWidgetAsActive(RemoteViews rv, int[] viewResources, int backgroundColor, int foregroundColor) {
        setColorsInTextViews(rv, viewResources, backgroundColor, foregroundColor);

        // The loading view is hidden only after every text view has had its colors set.
        rv.setViewVisibility(R.id.loading_view, View.GONE);
    }

    public static void displayWidgetAsActive(View rootView, int[] viewResources, int backgroundColor, int foregroundColor) {
        setColorsInTextViews(rootView, viewResources, backgroundColor, foregroundColor);

        rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
    }
}
