// Stand-in for the support library's RecyclerView (served only as an AAR): the members this SDK
// calls, compiled with it and left out of the packaged jar. A device supplies the real class.
package android.support.v7.widget

import android.content.Context
import android.view.ViewGroup

open class RecyclerView(context: Context) : ViewGroup(context) {

    abstract class OnScrollListener {
        open fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}

        open fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
    }

    private val scrollListeners = ArrayList<OnScrollListener>()

    fun addOnScrollListener(listener: OnScrollListener) {
        scrollListeners.add(listener)
    }

    public override fun computeVerticalScrollRange(): Int = super.computeVerticalScrollRange()

    public override fun computeVerticalScrollOffset(): Int = super.computeVerticalScrollOffset()

    /**
     * Here scrollTo reaches listeners as onScrolled; the library's RecyclerView ignores scrollTo.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollListeners.toList().forEach { it.onScrolled(this, l - oldl, t - oldt) }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
