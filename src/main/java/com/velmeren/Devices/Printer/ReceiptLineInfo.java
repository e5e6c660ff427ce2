package com.velmeren.Devices.Printer;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of a text receipt, as ReceiptBuilder makes it and the printers' line mode sends it:
 * text with its size, colour and alignment, a table row of columns, a separator, a feed, a cut,
 * or a QR or bar code.
 */
public class ReceiptLineInfo {

    public enum Type {
        TEXT,
        TABLE,
        SEPARATOR,
        LINE_FEED,
        LINE_CUT,
        QRCODE,
        BARCODE;

        public boolean isRelatedToText() {
            return this == TEXT || this == TABLE;
        }
    }

    // The printers map sizes by ordinal: keep the order.
    public enum FontSize {
        REGULAR(1, 1),
        TALL(1, 2),
        WIDE(2, 1),
        LARGE(2, 2),
        EXTRA_LARGE(3, 3);

        private final int mFontWidth;
        private final int mFontHeight;

        FontSize(int fontWidth, int fontHeight) {
            mFontWidth = fontWidth;
            mFontHeight = fontHeight;
        }

        public int getFontWidth() {
            return mFontWidth;
        }

        public int getFontHeight() {
            return mFontHeight;
        }
    }

    public enum FontColor {
        BLACK,
        RED
    }

    public enum FontAlignment {
        ALIGNMENT_LEFT,
        ALIGNMENT_CENTER,
        ALIGNMENT_RIGHT
    }

    private final Type mType;
    private final String mText;
    private FontSize mFontSize = FontSize.REGULAR;
    private FontColor mFontColor = FontColor.BLACK;
    private FontAlignment mFontAlignment = FontAlignment.ALIGNMENT_LEFT;
    private final List<ReceiptLineInfo> mColumns = new ArrayList<>();

    public ReceiptLineInfo(Type type) {
        this(type, "");
    }

    public ReceiptLineInfo(Type type, String text) {
        mType = type;
        mText = text != null ? text : "";
    }

    public static ReceiptLineInfo text(String text, FontSize size, FontAlignment alignment) {
        ReceiptLineInfo line = new ReceiptLineInfo(Type.TEXT, text);
        line.mFontSize = size;
        line.mFontAlignment = alignment;
        return line;
    }

    public Type getType() {
        return mType;
    }

    public String getText() {
        return mText;
    }

    public FontSize getFontSize() {
        return mFontSize;
    }

    public FontColor getFontColor() {
        return mFontColor;
    }

    public FontAlignment getFontAlignment() {
        return mFontAlignment;
    }

    public List<ReceiptLineInfo> getColumns() {
        return mColumns;
    }

    @Override
    public String toString() {
        return mType == Type.TABLE ? mColumns.toString() : mText;
    }
}
