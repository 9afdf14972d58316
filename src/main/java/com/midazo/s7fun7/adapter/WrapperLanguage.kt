package com.midazo.s7fun7.adapter

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import java.util.Locale

class WrapperLanguage(base: Context) : ContextWrapper(base) {
    companion object {
        private val LOCALES = mapOf("cn" to "zh", "en" to "en", "kh" to "km", "ma" to "ms", "vn" to "vi")

        // A context whose resources give the strings of the language that the key names
        fun wrap(context: Context, strKey: String): WrapperLanguage {
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale(LOCALES[strKey] ?: strKey))
            return WrapperLanguage(context.createConfigurationContext(config))
        }
    }
}
