/*
 * Language of a config, parsed from a code regardless of case; codes other than en and jp map to
 * UNIVERSAL.
 */
package com.minevel.aideal

enum class ConfigLang {
    ENGLISH,
    JAPANESE,
    UNIVERSAL;

    companion object {
        fun fromString(lang: String): ConfigLang {
            return when (lang.lowercase()) {
                "en" -> ENGLISH
                "jp" -> JAPANESE
                else -> UNIVERSAL
            }
        }
    }
}
