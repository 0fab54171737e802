/*
 * Holds a fixed catalogue of named color themes in one shared static map, each theme a
 * WidgetProperties built from hex strings. Iterating ITEMS returns the themes in the order each
 * name was first put.
 */
package com.dalviza.materialclock.constant;

import com.dalviza.materialclock.utility.WidgetProperties;

import java.util.LinkedHashMap;

public class WidgetPropertyContainer {
    /**
     * An instance initializer of an anonymous LinkedHashMap subclass fills the map once, when the
     * class loads. A malformed hex string would make Color.parseColor throw and fail that class
     * initialization. The map stays open to changes by any caller.
     */
    public static final LinkedHashMap<String, WidgetProperties> ITEMS = new LinkedHashMap<String, WidgetProperties>(){
        {
            put("Cloud", new WidgetProperties("#FFFFFF", "#212121"));
            put("Storm Cloud", new WidgetProperties("#212121", "#FFFFFF", true));
            // A single-color entry gets a white foreground, and a missing flag means not premium.
            put("White Indigo", new WidgetProperties("#512DA8"));
            put("White Orange", new WidgetProperties("#FF5722", true));
            put("Strange Lilly", new WidgetProperties("#F3E5F5", "#7B1FA2"));
            put("Light Teal", new WidgetProperties("#009688"));
            put("Green Leaf", new WidgetProperties("#689F38", "#DCEDC8", true));
            put("Old Banner", new WidgetProperties("#0D47A1", true));
            put("Gold Banner", new WidgetProperties("#0D47A1", "#FFCA28", true));
            put("Light Neon", new WidgetProperties("#212121", "#E91E63"));
            put("Dream", new WidgetProperties("#E91E63", true));
            put("Special Lake", new WidgetProperties("#006064", "#E0F7FA", true));
            put("Old Union", new WidgetProperties("#B71C1C", "#FFEB3B", true));
            put("Pop Punk", new WidgetProperties("#212121", "#76FF03"));
            put("Deep Lagoon", new WidgetProperties("#9C27B0", "#F3E5F5", true));
            put("Spanish Home", new WidgetProperties("#B71C1C", true));
            put("Mad Madman", new WidgetProperties("#212121", "#B71C1C", true));
            put("Neon Meadow", new WidgetProperties("#76FF03", "#33691E"));
            put("The Flag", new WidgetProperties("#FFFFFF", "#3F51B5", true));
            put("Tasty Rose", new WidgetProperties("#FCE4EC", "#E91E63"));
            put("Dark Amber", new WidgetProperties("#FBC02D", "#212121", true));
            put("Esoteric Hippie", new WidgetProperties("#689F38", "#5D4037"));
            put("Drunk Magician", new WidgetProperties("#B71C1C", "#000000"));
            // White Orange and Dream are put a second time with equal values. A LinkedHashMap
            // keeps a re-put key at its first position, so order and contents stay as before.
            put("White Orange", new WidgetProperties("#FF5722", true));
            put("Spanish Shirt", new WidgetProperties("#1A237E", "#B71C1C", true));
            put("Dream", new WidgetProperties("#E91E63", true));
            put("Steel Mist", new WidgetProperties("#607D8B", "#CFD8DC", true));
        }
    };
}
