package com.midazo.s7fun7.adapter

import android.content.Context

// The app's own settings; language is the chosen language key (cn, en, kh, ma, vn), stored as "loginCount"
class MyPreference(context: Context) {
    private val prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    var language: String?
        get() = prefs.getString("loginCount", "en")
        set(value) = prefs.edit().putString("loginCount", value).apply()
}
