// Stand-in for Star Micronics' StarIoExt SDK (com.starmicronics.starioextension): the command
// builder members the app calls.
package com.starmicronics.starioextension;

import android.graphics.Bitmap;

/**
 * Most of its enums hold a single constant, where the SDK's enums offer more choices.
 */
public interface ICommandBuilder {
    enum AlignmentPosition { Left, Center, Right }

    enum CutPaperAction { FullCutWithFeed }

    enum CodePageType { CP998 }

    enum InternationalType { USA }

    enum QrCodeModel { No2 }

    enum QrCodeLevel { L }

    enum BarcodeSymbology { Code128 }

    enum BarcodeWidth { Mode2 }

    enum PeripheralChannel { No1, No2 }

    void beginDocument();

    void endDocument();

    byte[] getCommands();

    void append(byte[] data);

    void appendMultiple(byte[] data, int width, int height);

    void appendAlignment(AlignmentPosition position);

    void appendCodePage(CodePageType type);

    void appendInternational(InternationalType type);

    void appendCharacterSpace(int space);

    void appendLineFeed();

    void appendCutPaper(CutPaperAction action);

    void appendPeripheral(PeripheralChannel channel);

    void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale);

    void appendQrCodeWithAlignment(byte[] data, QrCodeModel model, QrCodeLevel level, int cell, AlignmentPosition position);

    void appendBarcodeWithAlignment(byte[] data, BarcodeSymbology symbology, BarcodeWidth width, int height, boolean hri, AlignmentPosition position);
}
