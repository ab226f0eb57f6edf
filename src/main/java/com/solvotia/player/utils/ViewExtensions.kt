/*
 * Sets spanned text on a TextView and colours its links from one colour resource, using the
 * theme-aware lookup on API 23 and later.
 */
package com.solvotia.player.utils

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Spanned
import android.widget.TextView
import com.solvotia.player.R

fun TextView.updateTextView(text : Spanned, context: Context?){
    // A null context leaves the text and link colour untouched.
    context?.let {
        val colorStateList = it.getColorStateList()
        setText(text)
        setHyperlinkColor(colorStateList)
    }
}
fun TextView.setHyperlinkColor(colorStateList: ColorStateList) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        setLinkTextColor(colorStateList)
    else
        setLinkTextColor(colorStateList)

/**
 * Takes no arguments and always resolves the same resource.
 */
private fun Context.getColorStateList(): ColorStateList {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        resources.getColorStateList(R.color.colorDeleteAccountNoteText, this.theme)
    else
        resources.getColorStateList(R.color.colorDeleteAccountNoteText)
}
