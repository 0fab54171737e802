/*
 * Applies a WidgetProperties to a clock's digit TextViews and then hides the loading view. It
 * works either through RemoteViews or directly on an inflated View. Each displayWidgetAsActive
 * walks viewIds in order and asks for the style of digit i, so the order of the ids decides which
 * digit style each view receives. The RemoteViews path sets only the two colors, while the View
 * path also applies the typeface style.
 */
package com.dalviza.materialclock.utilities;

import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dalviza.materialclock.R;

public class WidgetVisualManager {
    private static Bundle bundle;

    private static void setStyleInTextView(RemoteViews views, int viewId, DigitStyle digitStyle) {
        // Colors are applied only when both are non-zero; Color.parseColor gives six-digit strings
        // full alpha, so "#000000" yields 0xFF000000 and still passes.
        if (digitStyle.getBackgroundColor() != 0 && digitStyle.getForegroundColor() != 0 ) {
            // RemoteViews has no direct background-color setter, so the View method is invoked by
            // name.
            views.setInt(viewId, "setBackgroundColor", digitStyle.getBackgroundColor());
            views.setTextColor(viewId, digitStyle.getForegroundColor());
        }
    }

    private static void setStyleInTextView(View rootView, int viewId, DigitStyle digitStyle) {
        TextView textView = rootView.findViewById(viewId);
        textView.setBackgroundColor(digitStyle.getBackgroundColor());
        // Passing the current typeface keeps its font family and changes only the bold or italic
        // style.
        textView.setTypeface(textView.getTypeface(), digitStyle.getTypeface());
        textView.setTextColor(digitStyle.getForegroundColor());
    }

    private static void setStyleInTextViews(RemoteViews views, int[] viewIds, WidgetProperties wProp) {
        for (int i = 0; i < viewIds.length; i++) {
            setStyleInTextView(views, viewIds[i], wProp.getStyleForDigit(i));
        }
    }

    private static void setStyleInTextViews(View rootView, int[] viewIds, WidgetProperties wProp) {
        for (int i = 0; i < viewIds.length; i++) {
            setStyleInTextView(rootView, viewIds[i], wProp.getStyleForDigit(i));
        }
    }

    public static void displayWidgetAsActive(RemoteViews views, int[] viewIds, WidgetProperties wProp) {
        setStyleInTextViews(views, viewIds, wProp);
        // The loading view is hidden only after every digit has been styled.
        views.setViewVisibility(R.id.loading_view, View.GONE);
    }

    public static void displayWidgetAsActive(View rootView, int[] viewIds, WidgetProperties wProp) {
        setStyleInTextViews(rootView, viewIds, wProp);
        rootView.findViewById(R.id.loading_view).setVisibility(View.GONE);
    }

    static String HexColorFromInt(int intColor) {
        // Masking keeps the low 24 bits and drops alpha; 0xFF336699 gives "#336699", and %06X
        // zero-pads small values, so 0x0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & intColor);
    };

}
