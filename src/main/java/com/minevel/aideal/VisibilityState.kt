/*
 * Visible and hidden states; toString lower-cases them with Locale.ROOT, independent of the device
 * locale.
 */
package com.minevel.aideal

import java.util.Locale

enum class VisibilityState {
    VISIBLE,
    HIDDEN;

    override fun toString(): String {
        return super.toString().lowercase(Locale.ROOT)
    }
}
