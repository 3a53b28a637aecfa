/*
 * Shows or hides its children, at once or by animating its own height for 300 ms. expand, collapse
 * and toggle all go through setExpanded, which records the state, cancels any running animation,
 * then either animates and settles at the end or settles at once. Both listeners hear the new
 * state before any animation ends.
 */
package com.fenvevo.designlib.circuitui.components

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.fenvevo.designlib.circuitui.extensions.gone
import com.fenvevo.designlib.circuitui.extensions.visible

/** The accordion's content. Starts collapsed, with its content hidden. */
class SumUpAccordionExpandableLayout(context: Context) : LinearLayout(context) {

    var isExpanded: Boolean = false
        private set

    private var onExpanded: (Boolean) -> Unit = {}
    private var onChevronDrawableResChange: (Boolean) -> Unit = {}
    private var animator: ValueAnimator? = null

    init {
        orientation = VERTICAL
        gone()
    }

    fun setOnExpanded(listener: (Boolean) -> Unit) {
        onExpanded = listener
    }

    fun setOnChevronDrawableResChange(listener: (Boolean) -> Unit) {
        onChevronDrawableResChange = listener
    }

    fun toggle(animate: Boolean = true) = if (isExpanded) collapse(animate) else expand(animate)

    fun expand(animate: Boolean = true) = setExpanded(true, animate)

    fun collapse(animate: Boolean = true) = setExpanded(false, animate)

    private fun setExpanded(expanded: Boolean, animate: Boolean) {
        // Asking for the current state does nothing, so the listeners never hear a repeat.
        if (expanded == isExpanded) return
        isExpanded = expanded
        // Cancelling fires the old animation's end listener, so settle runs with the new state
        // already set.
        animator?.cancel()
        if (animate) {
            visible()
            // A height spec of 0 is UNSPECIFIED, so measuredHeight is the full content height at
            // the parent's width.
            measure(MeasureSpec.makeMeasureSpec((parent as? View)?.width ?: 0, MeasureSpec.EXACTLY), 0)
            // For example, 120 px of content grows from 0 to 120, while collapsing starts from the
            // current laid-out height.
            animator = ValueAnimator.ofInt(if (expanded) 0 else height, if (expanded) measuredHeight else 0).apply {
                duration = 300
                addUpdateListener {
                    layoutParams?.height = it.animatedValue as Int
                    requestLayout()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) = settle()
                })
                start()
            }
        } else {
            settle()
        }
        onExpanded(expanded)
        onChevronDrawableResChange(expanded)
    }

    /** Leaves the height to the content, and hides the content when collapsed. */
    private fun settle() {
        layoutParams?.height = LayoutParams.WRAP_CONTENT
        if (isExpanded) visible() else gone()
        requestLayout()
    }
}
