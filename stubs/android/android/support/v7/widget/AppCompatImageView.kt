// Stand-in for the support library's AppCompatImageView (served only as an AAR), compiled with
// this SDK and left out of the packaged jar. A device supplies the real class.
package android.support.v7.widget

import android.content.Context
import android.widget.ImageView

/**
 * Only a one-argument constructor and no tinting, unlike the library class.
 */
open class AppCompatImageView(context: Context) : ImageView(context)
