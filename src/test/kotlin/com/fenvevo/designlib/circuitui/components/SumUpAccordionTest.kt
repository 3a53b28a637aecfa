/*
 * Checks SumUpAccordion's attributes, header clicks, expand, collapse, toggle, the isExpanded
 * setter and onStateChange, the label and icon setters, and where added views and the divider go.
 * Each accordion is the activity's content, so isShown tracks real visibility, and idle runs the
 * main looper for a second so animations finish.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.fenvevo.designlib.circuitui.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SumUpAccordionTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun accordion(vararg attributes: Pair<Int, String>) = SumUpAccordion(
        activity,
        Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build(),
    ).also { activity.setContentView(it) }

    /**
     * Adds through the accordion's addView, which puts the view in the container.
     */
    private fun SumUpAccordion.content() = TextView(activity).also { addView(it) }

    /** Title, label, label shown, icon shown, chevron rotation, expanded, children. */
    private fun SumUpAccordion.shows() = with(header) {
        "${title.text}|${label.text}|${label.isShown}|${leadingIcon.isShown}|${trailingIcon.rotation}|$isExpanded|$childCount"
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    @Test
    fun appliesAttributes() {
        val set = accordion(
            R.attr.sumupAccordionTitle to "Payments", R.attr.sumupAccordionLabel to "New",
            R.attr.sumupAccordionLeadingIcon to "@drawable/sumup_accordion_chevron",
            R.attr.sumupAccordionShowBottomDivider to "false", R.attr.sumupIsExpanded to "true",
        )
        // With the divider off there are two children, header and container, and the chevron is
        // turned to -180.
        assertEquals("Payments|New|true|true|-180.0|true|2", set.shows())
        val blank = accordion(R.attr.sumupAccordionTitle to " ", R.attr.sumupAccordionLabel to " ")
        // A blank title and label count as none, so the label and icon are hidden and the
        // accordion is collapsed. There are three children because the divider is on by default.
        assertEquals("||false|false|0.0|false|3", blank.shows())
    }

    @Test
    fun headerClickTogglesAndTurnsTheChevron() {
        val accordion = accordion()
        accordion.header.root.performClick()
        // The state flips at the click, but the chevron still reads 0 until the looper runs.
        assertEquals("||false|false|0.0|true|3", accordion.shows())
        idle()
        assertEquals(-180f, accordion.header.trailingIcon.rotation)
        accordion.header.root.performClick()
        idle()
        assertEquals("||false|false|0.0|false|3", accordion.shows())
    }

    @Test
    fun expandCollapseToggleIsExpandedAndOnStateChange() {
        val accordion = accordion()
        val content = accordion.content()
        val states = mutableListOf<Boolean>()
        accordion.onStateChange = { states += it }
        accordion.expand()
        idle()
        accordion.collapse()
        // Mid-collapse the content still shows; it hides when the animation ends.
        assertTrue(content.isShown)
        idle()
        assertFalse(content.isShown)
        // Without animation, toggle shows the content at once.
        accordion.toggle(false)
        assertTrue(content.isShown)
        // The setter takes effect with no looper run.
        accordion.isExpanded = false
        assertFalse(accordion.isExpanded || content.isShown)
        // Each of the four changes is reported once, in order.
        assertEquals(listOf(true, false, true, false), states)
    }

    @Test
    fun setLabelAndLeadingIcon() {
        val accordion = accordion()
        accordion.setLabel("3 new")
        accordion.setLeadingIcon(R.drawable.sumup_accordion_chevron)
        val icon = accordion.header.leadingIcon.drawable
        // An id of 0 keeps the icon already shown.
        accordion.setLeadingIcon(0)
        assertSame(icon, accordion.header.leadingIcon.drawable)
        // Setting the label shows it and setting the icon shows the icon, while the title stays
        // empty.
        assertEquals("|3 new|true|true|0.0|false|3", accordion.shows())
    }

    @Test
    fun contentGoesIntoTheContainerAndTheDividerStaysLast() {
        val accordion = accordion()
        val divider = accordion.getChildAt(2)
        val content = accordion.content()
        accordion.showBottomDivider = false
        assertEquals(listOf(accordion.header.root, content.parent), listOf(accordion.getChildAt(0), accordion.getChildAt(1)))
        assertEquals(2, accordion.childCount)
        accordion.showBottomDivider = true
        // Turning the divider on twice adds it once, and the same view returns to index 2.
        accordion.showBottomDivider = true
        assertEquals(listOf(3, divider), listOf(accordion.childCount, accordion.getChildAt(2)))
    }
}
