package com.ralnotor.troposphere.troponotes

import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import com.ralnotor.troposphere.utils.Font
import com.ralnotor.troposphere.utils.Utils

/**
 * A note's bullet shows the note's colour; an empty note, or one without a colour, shows none.
 */
fun bindBulletColor(bullet: ImageView, color: String?, text: String?) {
    bullet.setImageDrawable(
        if (color.isNullOrEmpty() || text.isNullOrEmpty()) null else ColorDrawable(Utils.string2color(color)))
}

/**
 * Applies the font (none keeps the view's own style), and its colour too when applyColor is true.
 */
fun bindFont(view: TextView, font: Font?, applyColor: Boolean?) {
    if (font == null) return
    font.setFont(view)
    if (applyColor == true) view.setTextColor(font.textColor)
}
