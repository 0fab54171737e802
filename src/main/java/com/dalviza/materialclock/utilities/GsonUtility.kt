package com.dalviza.materialclock.utilities

import com.google.gson.Gson

//Postpone initialization until needed
object GsonUtility {
    val gson: Gson by lazy {
        Gson()
    }
}
