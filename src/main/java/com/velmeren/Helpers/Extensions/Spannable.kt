package com.velmeren.Helpers.Extensions

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView

/**
 * Spans over the parts of a text (Java sees them as SpannableKt). A part that the text does not
 * hold is skipped; each part styles its first occurrence.
 */

private fun SpannableString.spanPart(part: String?, span: Any) {
    if (part.isNullOrEmpty()) return
    val start = toString().indexOf(part)
    if (start >= 0) {
        setSpan(span, start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

fun createBoldSpanText(text: String, boldPart: String?): SpannableString =
    createBoldSpanText(text, listOfNotNull(boldPart))

fun createBoldSpanText(text: String, boldParts: List<String?>): SpannableString {
    val result = SpannableString(text)
    boldParts.forEach { result.spanPart(it, StyleSpan(Typeface.BOLD)) }
    return result
}

fun createUnderlineSpanText(text: String, underlinedPart: String?): SpannableString {
    val result = SpannableString(text)
    result.spanPart(underlinedPart, UnderlineSpan())
    return result
}

fun createColorSpanText(text: String, coloredPart: String?, color: Int): SpannableString {
    val result = SpannableString(text)
    result.spanPart(coloredPart, ForegroundColorSpan(color))
    return result
}

/**
 * Each pair names a part of the text and the span to put on it. A span object can be set only
 * once, so each pair's span should be its own object.
 */
fun getSpanWithStyles(text: String, spanWithStyles: List<Pair<String?, Any>>): SpannableString {
    val result = SpannableString(text)
    spanWithStyles.forEach { (part, span) -> result.spanPart(part, span) }
    return result
}

/**
 * Appends the text in the given colour when condition holds, after the separator when the
 * builder already holds text; textSizeDp > 0 also sets its size.
 */
@JvmOverloads
fun appendColoredText(
    builder: SpannableStringBuilder,
    text: String?,
    color: Int,
    condition: Boolean,
    separator: String = "\n",
    textSizeDp: Int = 0
) {
    if (!condition || text.isNullOrEmpty()) return
    if (builder.isNotEmpty()) builder.append(separator)
    val start = builder.length
    builder.append(text)
    builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    if (textSizeDp > 0) {
        builder.setSpan(AbsoluteSizeSpan(textSizeDp, true), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Makes the first occurrence of part in the view's text a link of the given colour that runs
 * the listener.
 */
fun TextView.setLink(part: String?, linkColor: Int, listener: View.OnClickListener) {
    val result = SpannableString(text ?: "")
    result.spanPart(part, object : ClickableSpan() {
        override fun onClick(widget: View) = listener.onClick(widget)

        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = true
        }
    })
    text = result
    movementMethod = LinkMovementMethod.getInstance()
}
