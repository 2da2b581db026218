/*
 * Wraps a context in one whose resources resolve strings for the given language code.
 */
package com.zallazo

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

object LocaleHelper {
    fun setLocale(context: Context, language: String): Context {
        // The configuration is copied, so the passed context keeps its own locale.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(Locale(language))
        return context.createConfigurationContext(configuration)
    }
}
