/*
 * Maps a language code, ignoring case, to a config language: "en" and "jp" are recognised, and
 * anything else becomes UNIVERSAL.
 */
package com.minevel.aidealsdk

import java.util.Locale

internal enum class AIDConfigLang {
    ENGLISH,
    JAPANESE,
    UNIVERSAL;

    companion object {
        fun fromString(lang: String): AIDConfigLang {
            return when (lang.toLowerCase(Locale.ROOT)) {
                "en" -> ENGLISH
                "jp" -> JAPANESE
                else -> UNIVERSAL
            }
        }
    }
}
