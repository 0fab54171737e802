/*
 * Carries one digit's resolved style, set once in the constructor: foreground and background color
 * ints plus a Typeface style constant, built by WidgetProperties and read by WidgetVisualManager.
 */
package com.dalviza.materialclock.utilities;

public class DigitStyle {
    private int foregroundColor;
    private int backgroundColor;
    private int typeface;

    int getForegroundColor() {
        return foregroundColor;
    }

    int getBackgroundColor() {
        return backgroundColor;
    }
    public int getTypeface() {
        return typeface;
    }

    public DigitStyle(int foregroundColor, int backgroundColor, int typeface) {
        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.typeface = typeface;
    }


    }
