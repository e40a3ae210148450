package com.example.bluetoothtest

import android.app.LocaleManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * App languages. The choice is persisted in preferences and applied as the
 * application locale.
 */
enum class AppLanguage(val tag: String, val label: Int) {
    PORTUGUESE("pt-BR", R.string.language_portuguese_brazil),
    ENGLISH("en", R.string.language_english);

    private val locale: Locale = Locale.forLanguageTag(tag)

    companion object {
        private const val PREFS = "app_language"
        private const val KEY = "locale"
        private val default = PORTUGUESE

        private fun preferences(context: Context) =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Matches on language alone, so "pt-PT" maps to PORTUGUESE and "en-US" to ENGLISH. A null
        // or unmatched tag yields null.
        private fun fromTag(tag: String?): AppLanguage? =
            tag?.let { Locale.forLanguageTag(it) }?.let { locale ->
                entries.firstOrNull { it.locale.language == locale.language }
            }

        private fun stored(context: Context): AppLanguage =
            fromTag(preferences(context).getString(KEY, null)) ?: default

        /**
         * Applies the persisted choice. On API 33+ it is only set when the
         * platform has no per-app locales yet; below that it goes through
         * AppCompat.
         */
        fun initialize(context: Context) {
            val language = stored(context)
            if (Build.VERSION.SDK_INT >= 33) {
                val manager = context.getSystemService(LocaleManager::class.java)
                // A per-app locale already set on the platform wins, so the persisted choice never
                // overrides one chosen in system settings.
                if (manager != null && manager.applicationLocales.isEmpty) {
                    manager.applicationLocales = LocaleList(language.locale)
                }
            } else {
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.create(language.locale)
                )
            }
        }

        /**
         * Effective choice: the platform locale on API 33+ when it maps to a
         * language, else the persisted one.
         */
        fun current(context: Context): AppLanguage {
            if (Build.VERSION.SDK_INT >= 33) {
                val manager = context.getSystemService(LocaleManager::class.java)
                val platformTag =
                    manager?.applicationLocales?.get(0)?.toLanguageTag()
                // A platform locale whose language matches no entry falls back to the persisted
                // choice.
                fromTag(platformTag)?.let { return it }
            }
            return stored(context)
        }

        /** Persists the language and applies it through AppCompat. */
        fun select(context: Context, language: AppLanguage) {
            // Stored before applying, so stored() reflects the choice even below API 33, where
            // current() reads only preferences.
            preferences(context).edit().putString(KEY, language.tag).apply()
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.create(language.locale)
            )
        }

        /** Context whose resources use the current language. */
        fun localized(context: Context): Context {
            val locale = current(context).locale
            val configuration = context.resources.configuration
            // Compares full locales, so a base configuration of "pt" against "pt-BR" still builds
            // a new context.
            if (configuration.locales[0] == locale) return context
            val localizedConfiguration = Configuration(configuration).apply {
                setLocales(LocaleList(locale))
            }
            return context.createConfigurationContext(localizedConfiguration)
        }
    }
}
