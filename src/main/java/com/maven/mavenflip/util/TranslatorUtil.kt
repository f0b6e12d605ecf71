package com.maven.mavenflip.util

import java.util.Locale

/**
 * Translation of the publisher's texts, written in Portuguese, into the device's language. No
 * on-device translation model can be had in this build, so a text that needs translating is handed
 * back as it is, and the model download reports that it did not happen.
 */
object TranslatorUtil {
    private const val contentLanguage = "pt"

    fun isTranslatorNeeded(): Boolean {
        // Only the language is compared, so pt-PT and pt-BR both count as Portuguese.
        return Locale.getDefault().language != contentLanguage
    }

    fun downloadIfNeeded(callback: (Boolean) -> Unit) {
        // The callback runs at once, on the caller's thread.
        callback(false)
    }

    fun translate(text: String?, callback: (String) -> Unit) {
        // A null text comes back as "".
        callback(text ?: "")
    }
}
