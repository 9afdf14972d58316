package com.midazo.s7fun7.adapter

import android.content.Context

// The app's own settings; loginCount holds the chosen language key (cn, en, kh, ma, vn)
class MyPreference(context: Context) {
    private val prefs = context.getSharedPreferences("MyPreference", Context.MODE_PRIVATE)

    var loginCount: String?
        get() = prefs.getString("loginCount", "en")
        set(value) = prefs.edit().putString("loginCount", value).apply()
}
