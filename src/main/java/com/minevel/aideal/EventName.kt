/*
 * Behavior event names; toString lower-cases them with Locale.ROOT, so the result never depends on
 * the device locale.
 */
package com.minevel.aideal

import java.util.Locale

enum class EventName {
    SCROLL,
    VISIBILITY;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
