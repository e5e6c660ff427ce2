package com.velmeren.Helpers.Extensions

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

/**
 * Keyboard and text helpers for views (Java sees them as ViewsKt).
 */

/** Gives the view focus and opens the soft keyboard for it once it can take input. */
fun focusAndShowKeyboard(view: View?) {
    view ?: return
    view.requestFocus()
    view.post { showKeyboard(view) }
}

fun showKeyboard(view: View?) {
    view ?: return
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * The keyboard counts as shown when it covers more than a quarter of the root view's height.
 */
fun isKeyboardVisible(view: View): Boolean {
    val rootView = view.rootView
    val visibleFrame = Rect()
    rootView.getWindowVisibleDisplayFrame(visibleFrame)
    val hiddenHeight = rootView.height - visibleFrame.height()
    return hiddenHeight > rootView.height / 4
}

/** Shows the text, or hides the view when the text is empty. */
fun setVisibleText(textView: TextView, text: CharSequence?) {
    textView.text = text
    textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
}
