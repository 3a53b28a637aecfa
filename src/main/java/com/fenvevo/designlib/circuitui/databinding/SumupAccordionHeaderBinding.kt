/*
 * Inflates the accordion header and looks up its leading icon, title, label and trailing icon by
 * id once, so callers reach each view directly.
 */
package com.fenvevo.designlib.circuitui.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvevo.designlib.circuitui.R

/** View binding of layout sumup_accordion_header, written by hand in the generator's shape. */
class SumupAccordionHeaderBinding private constructor(
    val root: View,
    val leadingIcon: ImageView,
    val title: TextView,
    val label: TextView,
    val trailingIcon: ImageView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): SumupAccordionHeaderBinding {
            // No parent is given, so the layout_ attributes on the root are dropped.
            val root = inflater.inflate(R.layout.sumup_accordion_header, null, false)
            return SumupAccordionHeaderBinding(
                root,
                root.requireViewById(R.id.leading_icon),
                root.requireViewById(R.id.title),
                root.requireViewById(R.id.label),
                root.requireViewById(R.id.trailing_icon),
            )
        }
    }
}
