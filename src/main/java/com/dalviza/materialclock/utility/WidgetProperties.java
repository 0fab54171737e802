/*
 * Theme value holding a background and a foreground color, each parsed once into an ARGB int, plus
 * a premium flag exposed through getIsPro.
 */
package com.dalviza.materialclock.utility;

import android.graphics.Color;

public class WidgetProperties {
    private int backgroundColor, foregroundColor;
    private boolean isPremium;

    public WidgetProperties(String backgroundColor, String foregroundColor, boolean isPremium){
        // Six-digit hex parses with full alpha, so even #000000 gives a nonzero int.
        this.backgroundColor = Color.parseColor(backgroundColor);
        this.foregroundColor = Color.parseColor(foregroundColor);
        this.isPremium = isPremium;
    }

    /**
     * Each shorter constructor delegates to the three-argument one, with the foreground defaulting
     * to white and the flag to false.
     */
    public WidgetProperties(String backgroundColor, String foregroundColor){
        this(backgroundColor, foregroundColor, false);
    }

    public WidgetProperties(String backgroundColor, boolean isPremium){
        this(backgroundColor, "#ffffff", isPremium);
    }

    public WidgetProperties(String backgroundColor){
        this(backgroundColor, "#ffffff", false);
    }

    public int getBackgroundColor() { return backgroundColor; }

    public int getForegroundColor() { return foregroundColor; }

    public boolean getIsPro(){ return isPremium; }
}
