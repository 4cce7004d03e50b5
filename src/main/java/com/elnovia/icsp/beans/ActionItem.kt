/*
 * Holds a title and an optional drawable for one action entry; the constructors take raw values or
 * resource ids, which they resolve through the given Context.
 */
package com.elnovia.icsp.beans

import android.content.Context
import android.graphics.drawable.Drawable

class ActionItem {
    var mTitle: CharSequence
    var mDrawable: Drawable? = null

    constructor(title: CharSequence) {
        mTitle = title
        // Only this constructor leaves the drawable null; the other three always assign one.
        mDrawable = null
    }

    constructor(drawable: Drawable, title: CharSequence) {
        mDrawable = drawable
        mTitle = title
    }

    constructor(context: Context, titleId: Int, drawableId: Int) {
        mTitle = context.resources.getText(titleId)
        mDrawable = context.resources.getDrawable(drawableId)
    }

    constructor(context: Context, title: CharSequence, drawableId: Int) {
        mTitle = title
        mDrawable = context.resources.getDrawable(drawableId)
    }
}
