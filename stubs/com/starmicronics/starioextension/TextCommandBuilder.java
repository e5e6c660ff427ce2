// Stand-in for Star Micronics' StarIoExt SDK (com.starmicronics.starioextension): instead of Star
// commands it builds what the stand-in port writes out: the text as sent, markers for cuts, drawer
// pulses and codes, and each image as ESC 'I', a 4-byte length and its PNG bytes.
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes in one buffer that getCommands copies out. Alignment, code page, international
 * and character-space calls add nothing, and appendMultiple ignores its width and height, whereas
 * the SDK emits printer commands for these.
 */
class TextCommandBuilder implements ICommandBuilder {
    private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();

    private void appendText(String text) {
        append(text.getBytes(StandardCharsets.US_ASCII));
    }

    public void beginDocument() {
    }

    public void endDocument() {
    }

    public byte[] getCommands() {
        return mCommands.toByteArray();
    }

    public void append(byte[] data) {
        mCommands.write(data, 0, data.length);
    }

    public void appendMultiple(byte[] data, int width, int height) {
        append(data);
    }

    public void appendAlignment(AlignmentPosition position) {
    }

    public void appendCodePage(CodePageType type) {
    }

    public void appendInternational(InternationalType type) {
    }

    public void appendCharacterSpace(int space) {
    }

    public void appendLineFeed() {
        appendText("\n");
    }

    public void appendCutPaper(CutPaperAction action) {
        appendText("[cut]\n");
    }

    public void appendPeripheral(PeripheralChannel channel) {
        appendText("[drawer " + channel + "]\n");
    }

    public void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        int size = png.size();
        mCommands.write(0x1B);
        mCommands.write('I');
        mCommands.write((size >> 24) & 0xFF);
        mCommands.write((size >> 16) & 0xFF);
        mCommands.write((size >> 8) & 0xFF);
        mCommands.write(size & 0xFF);
        mCommands.write(png.toByteArray(), 0, size);
    }

    public void appendQrCodeWithAlignment(byte[] data, QrCodeModel model, QrCodeLevel level, int cell, AlignmentPosition position) {
        appendText("[qr " + new String(data, StandardCharsets.US_ASCII) + "]\n");
    }

    public void appendBarcodeWithAlignment(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri, AlignmentPosition position) {
        appendText("[barcode " + new String(data, StandardCharsets.US_ASCII) + "]\n");
    }
}
