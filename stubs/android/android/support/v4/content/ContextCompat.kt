// Stand-in for the support library's ContextCompat (served only as an AAR), compiled with this
// SDK and left out of the packaged jar. A device supplies the real class.
package android.support.v4.content

import android.content.Context
import android.graphics.drawable.Drawable

object ContextCompat {
    /**
     * Always calls Context.getDrawable, unlike the library, which falls back below API 21.
     */
    @JvmStatic
    fun getDrawable(context: Context, id: Int): Drawable? = context.getDrawable(id)
}
