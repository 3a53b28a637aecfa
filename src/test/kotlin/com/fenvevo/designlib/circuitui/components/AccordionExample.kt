/*
 * Builds an accordion from attributes that start it expanded, adds two text views, and clicks the
 * header. It then runs the main looper for a second so any animation ends, and prints what the
 * header, chevron and children show.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.fenvevo.designlib.circuitui.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** An accordion from XML attributes with two content views: clicks the header and prints the screen. */
@RunWith(RobolectricTestRunner::class)
class AccordionExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.sumupAccordionTitle, "Payment methods")
            .addAttribute(R.attr.sumupAccordionLabel, "2 saved")
            .addAttribute(R.attr.sumupAccordionLeadingIcon, "@drawable/sumup_underline_background")
            .addAttribute(R.attr.sumupIsExpanded, "true")
        // Setting it as the activity's content attaches it, so isShown can report true.
        val accordion = SumUpAccordion(activity, attrs.build()).also { activity.setContentView(it) }
        listOf("Card", "Cash").forEach { accordion.addView(TextView(activity).apply { text = it }) }
        // The accordion starts expanded, so this click collapses it.
        accordion.header.root.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        // Names each child by its text if it is a TextView, and otherwise by its class.
        fun ViewGroup.children() = (0 until childCount).map { getChildAt(it).run { (this as? TextView)?.text ?: javaClass.simpleName } }
        println(with(accordion.header) { "title: ${title.text}; label: ${label.text}, shown: ${label.isShown}; icon shown: ${leadingIcon.isShown}" })
        println("expanded: ${accordion.isExpanded}; chevron rotation: ${accordion.header.trailingIcon.rotation}")
        // Child 1 is the container that addView fills, as SumUpAccordionTest checks.
        println("accordion holds ${accordion.children()}; its container ${(accordion.getChildAt(1) as ViewGroup).children()}")
        // A third child is the bottom divider.
        println("divider there: ${accordion.childCount == 3}")
    }
}
