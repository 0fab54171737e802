/*
 * Holds one widget's appearance settings as hex color strings and per-digit bold and italic flags,
 * and turns them into a DigitStyle for each digit position. loadFromPrefs restores an instance for
 * a widget id. It reads JSON stored under a per-widget key or, when none is stored, two separately
 * stored color ints converted to hex strings. getStyleForDigit combines three private resolvers.
 * Per-digit color arrays take precedence over the single foreground and background colors, and the
 * boolean arrays choose the typeface style.
 */
package com.dalviza.materialclock.utilities;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;

import com.dalviza.materialclock.C;

public class WidgetProperties {
    private static final String DEFAULT_BACKGROUND = "#000000";
    private static final String DEFAULT_FOREGROUND = "#ffffff";
    private String name = "Refused A Name";
    private String widgetGroup = C.WidgetGroups.INSTANCE.getCLASSIC();
    private String backgroundColor = DEFAULT_BACKGROUND;
    private String foregroundColor = DEFAULT_FOREGROUND;
    private String[] foregroundColors;
    private String[] backgroundColors;
    /**
     * Four entries, one per digit position; getTypefaceForDigit indexes these arrays directly, so
     * any pos outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    private boolean[] italicDigits = {false, false, false, false};
    private boolean[] boldDigits = {true, true, true, true};
    private boolean isPremium = false;

    private WidgetProperties(String foregroundColor, String backgroundColor) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
    }

    public WidgetProperties() {
        this(DEFAULT_FOREGROUND, DEFAULT_BACKGROUND);
    }

    private int getBackgroundColor() {
        return Color.parseColor(backgroundColor);
    }

    private int getForegroundColor() {
        return Color.parseColor(foregroundColor);
    }

    public boolean getIsPro() {
        return isPremium;
    }

    public String getWidgetGroup() {
        return widgetGroup;
    }

    public static WidgetProperties loadFromPrefs(SharedPreferences prefs, int appWidgetId) {
        WidgetProperties properties;
        // The key is the prefix followed by the widget id, for example prefix plus "7" for widget
        // 7; the sentinel default lets a missing entry be told apart from stored JSON.
        String widgetPropertiesJson = prefs.getString(C.SharedPrefKeys.INSTANCE.getWIDGET_PROPERTIES() + appWidgetId, C.Sentinels.INSTANCE.getNOTHING_FOUND());
        if (widgetPropertiesJson.equals(C.Sentinels.INSTANCE.getNOTHING_FOUND())) {
            // No stored JSON: fall back to the separately stored color ints
            int backgroundColorInt = prefs.getInt(C.SharedPrefKeys.INSTANCE.getBACKGROUND_COLOR() + appWidgetId, 0);
            int foregroundColorInt = prefs.getInt(C.SharedPrefKeys.INSTANCE.getFOREGROUND_COLOR() + appWidgetId, 0);
            // A missing int defaults to 0, which becomes "#000000", so an unset color ends up
            // black; any alpha byte in a stored int is dropped.
            String foregroundColorString = WidgetVisualManager.HexColorFromInt(foregroundColorInt);
            String backgroundColorString = WidgetVisualManager.HexColorFromInt(backgroundColorInt);
            properties = new WidgetProperties(foregroundColorString, backgroundColorString);
        } else {
            properties = GsonUtility.INSTANCE.getGson().fromJson(widgetPropertiesJson, WidgetProperties.class);
        }

        return properties;
    }

    private int getTypefaceForDigit(int pos) {
        // Both flags are tested first, so a digit that is both bold and italic gets BOLD_ITALIC
        // rather than just BOLD.
        return (boldDigits[pos] && italicDigits[pos]) ? Typeface.BOLD_ITALIC  : boldDigits[pos] ? Typeface.BOLD :  italicDigits[pos] ? Typeface.ITALIC  : Typeface.NORMAL;
    }

    private int getColorForDigit(int pos) {
        // A per-digit entry is used only if the array exists and reaches pos; with two
        // foregroundColors, position 3 falls back to the single foregroundColor.
        return (foregroundColors != null && foregroundColors.length > pos) ? Color.parseColor(foregroundColors[pos]) : getForegroundColor();
    }

    private int getColorForBackground(int pos) {
        return (backgroundColors != null && backgroundColors.length > pos) ? Color.parseColor(backgroundColors[pos]) : getBackgroundColor();
    }

    public DigitStyle getStyleForDigit(int pos) {
        return new DigitStyle(getColorForDigit(pos), getColorForBackground(pos), getTypefaceForDigit(pos));
    }
}
