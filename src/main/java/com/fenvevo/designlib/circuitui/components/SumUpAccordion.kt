/*
 * Shows a clickable header above a collapsible container and an optional bottom divider, stacked
 * vertically. Any child added from outside, including children declared inside it in XML, goes
 * into the collapsible container. The header, container and divider stay direct children. A header
 * click toggles the container, and the container's chevron callback rotates the header's trailing
 * icon. XML attributes are read once at construction, after the header and container are attached,
 * and set the icon, title, label, divider and initial state with no animation.
 */
package com.fenvevo.designlib.circuitui.components

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import androidx.core.content.res.ResourcesCompat
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.databinding.SumupAccordionHeaderBinding
import com.fenvevo.designlib.circuitui.extensions.gone
import com.fenvevo.designlib.circuitui.extensions.visible

@Suppress("TooManyFunctions")
class SumUpAccordion @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Public and inflated without a parent; it only becomes the first child through the addView
     * call in init.
     */
    val header = SumupAccordionHeaderBinding.inflate(LayoutInflater.from(context))
    private val expandableContainer: SumUpAccordionExpandableLayout = SumUpAccordionExpandableLayout(context)

    private val bottomDivider: View = View(context).apply {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.sumup_accordion_divider_height),
        )
        background = ResourcesCompat.getDrawable(
            context.resources,
            R.drawable.sumup_underline_background,
            context.theme,
        )
    }

    /**
     * Compared by identity in addView to decide which views stay direct children; every other view
     * is redirected into expandableContainer.
     */
    private val staticLayoutsList: List<View> = listOf(header.root, expandableContainer, bottomDivider)

    /**
     * Stays true until the first header click, so a chevron flip before any click, such as one
     * caused by the XML expanded attribute, snaps to -180 degrees instead of animating.
     */
    private var firstChevronRotation: Boolean = true

    /**
     * Controls the visibility of the divider
     * that is shown under lower border of the accordion.
     * @see R.styleable.SumUpAccordion_sumupAccordionShowBottomDivider
     */
    var showBottomDivider: Boolean = true
        set(value) {
            field = value
            if (value) {
                // Detaching first avoids adding a view that already has a parent, for example when
                // true is set twice; re-adding appends it, so the divider always ends up last.
                bottomDivider.parent?.let { (it as? ViewGroup)?.removeView(bottomDivider) }
                addView(bottomDivider)
            } else {
                removeView(bottomDivider)
            }
        }

    var onStateChange: (Boolean) -> Unit = {}
        set(value) {
            field = value
            // Only forwarded to the container; nothing in this class calls it directly.
            expandableContainer.setOnExpanded(value)
        }

    /**
     * The getter reads the container, so the backing field only records the last value assigned;
     * the setter always applies the change without animation.
     */
    var isExpanded: Boolean = false
        get() = expandableContainer.isExpanded
        set(value) {
            field = value
            if (field) {
                expand(false)
            } else {
                collapse(false)
            }
        }

    init {
        orientation = VERTICAL
        addView(header.root)
        addView(expandableContainer)

        // Clearing the flag before toggling makes this and every later chevron rotation animate.
        header.root.setOnClickListener {
            firstChevronRotation = false
            toggle()
        }

        setChevronRotation()

        // handleAttributes recycles this array once every attribute has been read.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.SumUpAccordion, 0, 0)
        handleAttributes(typedArray)
    }

    fun toggle(animate: Boolean = true) {
        expandableContainer.toggle(animate)
    }

    fun expand(animate: Boolean = true) {
        expandableContainer.expand(animate)
    }

    fun collapse(animate: Boolean = true) {
        expandableContainer.collapse(animate)
    }

    fun setLabel(value: CharSequence) {
        header.label.text = value
        header.label.visible()
    }

    /**
     * Sets the accordion leading icon.
     *
     * @param resId Leading icon drawable res id
     * @see R.styleable.SumUpAccordion_sumupAccordionLeadingIcon
     */
    fun setLeadingIcon(@DrawableRes resId: Int) {
        // A 0 id is ignored and the current icon is left as it is, whereas the XML path hides the
        // icon for 0.
        if (resId == 0) return
        header.leadingIcon.setImageResource(resId)
        header.leadingIcon.visible()
    }

    /**
     * The ViewGroup addView overloads funnel into this one, so the index and params of redirected
     * children apply inside expandableContainer, not this layout.
     */
    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        val staticLayout = staticLayoutsList.find { it == child }
        if (staticLayout == null) {
            expandableContainer.addView(child, index, params)
        } else {
            super.addView(child, index, params)
        }
    }

    private fun setChevronRotation() {
        // shouldRotate true turns the chevron to -180 degrees; false animates it back to 0 over
        // 300 ms.
        expandableContainer.setOnChevronDrawableResChange { shouldRotate ->
            if (shouldRotate) {
                if (firstChevronRotation) header.trailingIcon.rotation = -180f
                else header.trailingIcon.animate().rotation(-180f).setDuration(300).start()
            } else {
                header.trailingIcon.animate().rotation(0f).setDuration(300).start()
            }
        }
    }

    // Attribute setters
    private fun handleAttributes(typedArray: TypedArray) = with(typedArray) {
        // Expansion is applied last, after the divider is added, and recycle must come after every
        // read.
        setLeadingIcon()
        setTitle()
        setLabel()
        setBottomDivider()
        setExpanded()
        recycle()
    }

    private fun TypedArray.setLeadingIcon() {
        val value = TypedValue()
        // resourceId stays 0 when the attribute is absent, and that case hides the leading icon.
        getValue(R.styleable.SumUpAccordion_sumupAccordionLeadingIcon, value)
        val resId = value.resourceId
        if (resId == 0) {
            header.leadingIcon.gone()
        } else {
            header.leadingIcon.setImageResource(resId)
            header.leadingIcon.visible()
        }
    }

    private fun TypedArray.setTitle() {
        val value = getString(R.styleable.SumUpAccordion_sumupAccordionTitle)
        // A missing or blank title keeps whatever text the header layout already has.
        if (value.isNullOrBlank()) return
        header.title.text = value
    }

    private fun TypedArray.setLabel() {
        val value = getString(R.styleable.SumUpAccordion_sumupAccordionLabel)
        if (value.isNullOrBlank()) return
        header.label.text = value
        header.label.visible()
    }

    private fun TypedArray.setBottomDivider() {
        // Defaults to true, so the divider is added unless XML sets it to false; removing a
        // divider that was never added does nothing.
        showBottomDivider =
            getBoolean(R.styleable.SumUpAccordion_sumupAccordionShowBottomDivider, true)
    }

    private fun TypedArray.setExpanded() {
        // Defaults to false; the setter collapses without animation even during construction.
        isExpanded = getBoolean(R.styleable.SumUpAccordion_sumupIsExpanded, false)
    }
}
