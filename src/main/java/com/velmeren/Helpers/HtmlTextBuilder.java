package com.velmeren.Helpers;

import android.text.Editable;
import android.text.TextUtils;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import androidx.core.content.ContextCompat;

import com.velmeren.isskit.Helpers.AppearanceManager;

import org.xml.sax.XMLReader;

/**
 * Html.fromHtml support for the tags of item and product descriptions that Android's converter
 * skips: table rows and rules break the line, cells are kept apart by a space, ins is
 * underlined and code is monospaced.
 */
public class HtmlTextBuilder {

    private static final Html.TagHandler sTagHandler = new Html.TagHandler() {
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            switch (tag.toLowerCase()) {
                case "tr":
                case "hr":
                    if (!opening && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                        output.append('\n');
                    }
                    break;
                case "td":
                case "th":
                    if (!opening) {
                        output.append(' ');
                    }
                    break;
                case "ins":
                    span(opening, output, new UnderlineSpan());
                    break;
                case "code":
                    span(opening, output, new TypefaceSpan("monospace"));
                    break;
                default:
                    break;
            }
        }

        /**
         * An opening tag leaves a zero-length mark of the span's class; the closing tag turns the
         * last such mark into the span over the text between.
         */
        private void span(boolean opening, Editable output, Object span) {
            int length = output.length();
            if (opening) {
                output.setSpan(span, length, length, Spannable.SPAN_MARK_MARK);
                return;
            }
            Object[] marks = output.getSpans(0, length, span.getClass());
            for (int i = marks.length - 1; i >= 0; i--) {
                if (output.getSpanFlags(marks[i]) == Spannable.SPAN_MARK_MARK) {
                    int start = output.getSpanStart(marks[i]);
                    output.removeSpan(marks[i]);
                    if (start != length) {
                        output.setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    return;
                }
            }
        }
    };

    private String mHtml;

    // Wraps the text (already html) in the tags the setters add; toString gives the html.
    public HtmlTextBuilder(String html) {
        mHtml = html != null ? html : "";
    }

    public HtmlTextBuilder setBold() {
        mHtml = "<b>" + mHtml + "</b>";
        return this;
    }

    public HtmlTextBuilder setFontColor(int colorResId) {
        mHtml = String.format("<font color=\"%s\">%s</font>", hexColor(colorResId), mHtml);
        return this;
    }

    public HtmlTextBuilder setBackgroundColor(int colorResId) {
        mHtml = String.format("<span style=\"background-color:%s\">%s</span>", hexColor(colorResId), mHtml);
        return this;
    }

    // Indents by the given number of non-breaking spaces.
    public HtmlTextBuilder setIndent(int indent) {
        mHtml = TextUtils.join("", java.util.Collections.nCopies(indent, "&nbsp;")) + mHtml;
        return this;
    }

    private static String hexColor(int colorResId) {
        return String.format("#%06X", 0xFFFFFF & ContextCompat.getColor(AppearanceManager.getApplicationContext(), colorResId));
    }

    @Override
    public String toString() {
        return mHtml;
    }

    public static Html.TagHandler getTagHandler() {
        return sTagHandler;
    }
}
