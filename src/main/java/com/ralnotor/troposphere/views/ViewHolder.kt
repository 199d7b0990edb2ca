/*
 * Wraps one row view of a drug monograph. It finds the title and description, then pads them from
 * the host's view configuration, with different offsets on tablets and phones. On phones, rows
 * without a name holder become collapsible: their views send clicks to the monograph view and are
 * tagged with the row's position. The two save methods record measured heights and tops, one set
 * expanded and one collapsed, and need a completed layout pass.
 */
package com.ralnotor.troposphere.views

import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.ralnotor.troposphere.drugmonograph.DrugMonographController
import com.ralnotor.troposphere.drugmonograph.R
import com.ralnotor.troposphere.drugmonograph.ViewConfig
import com.ralnotor.troposphere.utils.Utils

class ViewHolder(var view: View, monographView: DrugMonographView) {
    /**
     * The cast only succeeds when the view's context is the DrugMonographController itself; any
     * other context throws ClassCastException.
     */
    private val viewConfig: ViewConfig =
        (view.context as DrugMonographController).getMod().getViewConfig()
    var title: TextView?
    var description: View?
    internal var animate: Boolean = false
    internal var expand: ImageButton? = null
    var viewCollapsedHeight: Int = 0
    internal var viewExpandedHeight: Int = 0
    internal var descriptionExpandedHeight: Int = 0
    var viewCollapsedTop: Int = 0
    internal var viewExpandedTop: Int = 0
    internal var top: Int = 0

    init {
        // On tablets, this five-dp value is the outer-edge gap for the title, description and name
        // holder.
        val offset = Utils.dp2px(5.0f)

        val titleView = view.findViewById<TextView?>(R.id.drug_field_name)
        title = titleView
        if (titleView != null) {
            if (Utils.isTablet()) {
                titleView.setPadding(offset, titleView.paddingTop, viewConfig.getContentOffset(), titleView.paddingBottom)
            } else {
                titleView.setPadding(viewConfig.getFieldNameOffset(), titleView.paddingTop, viewConfig.getFieldNameOffset(), titleView.paddingBottom)
            }
        }

        // The expand area is preferred as the description; the plain description view is used only
        // when no expand area exists.
        var descriptionView: View? = view.findViewById(R.id.expand_area)
        if (descriptionView == null) {
            descriptionView = view.findViewById(R.id.description)
        }
        description = descriptionView

        if (descriptionView != null) {
            if (Utils.isTablet()) {
                descriptionView.setPadding(viewConfig.getContentOffset(), descriptionView.paddingTop, offset, descriptionView.paddingBottom)
            } else {
                descriptionView.setPadding(viewConfig.getContentOffset(), descriptionView.paddingTop, viewConfig.getContentOffset(), descriptionView.paddingBottom)
            }
        }

        val nameHolderView = view.findViewById<View>(R.id.name)
        // A row without a name holder must have both title and description, since this branch
        // dereferences them with !!.
        if (nameHolderView == null) {
            if (Utils.isTablet()) {
                (description!!.parent as ViewGroup).setBackgroundColor(viewConfig.getContentColor())
            } else {
                animate = true
                expand = view.findViewById(R.id.expand)
                if (expand != null) {
                    val params = expand!!.layoutParams as ViewGroup.MarginLayoutParams
                    params.rightMargin = viewConfig.getFieldNameOffset()
                    expand!!.layoutParams = params
                    expand!!.setOnClickListener(monographView)
                }

                title!!.setOnClickListener(monographView)
                (title!!.parent as ViewGroup).setOnClickListener(monographView)
                view.setOnClickListener(monographView)

                // The position is the number of holders already registered, so with three present
                // every view in this row is tagged 3.
                val position = monographView.holders.size
                (title!!.parent as ViewGroup).tag = position
                view.tag = position
                expand?.tag = position
                title!!.tag = position
                description!!.tag = position
                // Initial visibility follows the monograph-wide expanded flag, and the button is
                // turned 180 degrees to match the open state.
                description!!.visibility = if (monographView.expanded) View.VISIBLE else View.GONE
                if (monographView.expanded) {
                    expand?.rotation = 180f
                }
            }
        } else {
            // Rows with a name holder only receive offsets: on tablets a five-dp left padding and
            // right margin, on phones the field-name offset on both sides.
            val right = view.findViewById<View>(R.id.right)
            if (Utils.isTablet()) {
                nameHolderView.setPadding(offset, nameHolderView.paddingTop, nameHolderView.paddingRight, nameHolderView.paddingBottom)
                if (right != null) {
                    val params = right.layoutParams as ViewGroup.MarginLayoutParams
                    params.rightMargin = offset
                    right.layoutParams = params
                }
            } else {
                nameHolderView.setPadding(viewConfig.getFieldNameOffset(), nameHolderView.paddingTop, viewConfig.getFieldNameOffset(), nameHolderView.paddingBottom)
                if (right != null) {
                    val params = right.layoutParams as ViewGroup.MarginLayoutParams
                    params.rightMargin = viewConfig.getFieldNameOffset()
                    right.layoutParams = params
                }
            }
        }
    }

    /**
     * The description height is stored only for animated rows, because only those hide and show
     * their description.
     */
    internal fun saveExpandedSizes() {
        if (animate) {
            descriptionExpandedHeight = description!!.measuredHeight
        }
        viewExpandedHeight = view.measuredHeight
        viewExpandedTop = view.top
    }

    /**
     * Leaves the expanded values untouched, so both sets remain available for moving between the
     * two states.
     */
    internal fun saveNormalSizes() {
        viewCollapsedTop =  view.top
        viewCollapsedHeight =  view.measuredHeight
    }
}
