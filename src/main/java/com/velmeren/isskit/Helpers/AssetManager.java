package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of the app (files and cache folders, bundled assets, zip archives, a key store) and a few
 * bitmap and size helpers.
 */
public class AssetManager extends ActivityManagerBase {

    public static int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics()));
    }

    public static String getFilesDir() {
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    public static String getCacheDir() {
        return getApplicationContext().getCacheDir().getAbsolutePath();
    }

    private static String loadAssetText(String fileName) {
        Context context = getApplicationContext();
        try (InputStream input = context.getAssets().open(fileName)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogManager.log(e, "Asset not loaded: " + fileName);
            return null;
        }
    }

    /** The bundled asset as a JSON object, or null when it is missing or not valid JSON. */
    public static JSONObject loadJSONObject(String fileName) {
        try {
            String text = loadAssetText(fileName);
            return text != null ? new JSONObject(text) : null;
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /** The bundled asset as a JSON array, or null when it is missing or not valid JSON. */
    public static JSONArray loadJSONArray(String fileName) {
        try {
            String text = loadAssetText(fileName);
            return text != null ? new JSONArray(text) : null;
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /** The key store saved under the name in the files folder, or null when there is none. */
    public static KeyStore loadKeyStore(String fileName, String password) throws Exception {
        File file = new File(getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream input = new FileInputStream(file)) {
            keyStore.load(input, password != null ? password.toCharArray() : null);
        }
        return keyStore;
    }

    public static void writeToFile(KeyStore keyStore, String fileName, String password) throws Exception {
        try (FileOutputStream output = new FileOutputStream(new File(getFilesDir(), fileName))) {
            keyStore.store(output, password != null ? password.toCharArray() : new char[0]);
        }
    }

    /** Files (not folders) of the folder whose names match the pattern, optionally of its sub-folders too. */
    public static List<File> fileListInDir(String dir, String regExPattern, boolean recursive) {
        List<File> result = new ArrayList<>();
        File[] files = dir != null ? new File(dir).listFiles() : null;
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    result.addAll(fileListInDir(file.getPath(), regExPattern, true));
                }
            } else if (file.getName().matches(regExPattern)) {
                result.add(file);
            }
        }
        return result;
    }

    public static void zipFilesToArchive(List<File> files, String zipFilePath) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFilePath))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream input = new FileInputStream(file)) {
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        zip.write(buffer, 0, read);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /** Zips on a background thread; the callback runs on the main thread. */
    public static void zipFilesToArchiveAsync(final List<File> files, final String zipFilePath, final Callback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                zipFilesToArchive(files, zipFilePath);
                mainHandler.post(() -> callback.onSuccess(zipFilePath));
            } catch (final Exception e) {
                mainHandler.post(() -> callback.onError(e));
            }
        }).start();
    }

    /** JPEG (quality 90) of the bitmap as Base64, or null for no bitmap. */
    public static String toBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /** The bitmap scaled down (keeping its proportions) to fit the size; a smaller one is kept. */
    public static Bitmap clampBitmapSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Makes the picker's minute column step by the interval; the column then holds indexes (minute / interval). */
    public static void configureTimePickerInterval(TimePicker timePicker, int minutesInterval) {
        if (minutesInterval <= 1) {
            return;
        }
        int minuteId = Resources.getSystem().getIdentifier("minute", "id", "android");
        View view = minuteId != 0 ? timePicker.findViewById(minuteId) : null;
        if (!(view instanceof NumberPicker)) {
            return;
        }
        NumberPicker minutePicker = (NumberPicker) view;
        List<String> values = new ArrayList<>();
        for (int minute = 0; minute < 60; minute += minutesInterval) {
            values.add(String.format(Locale.US, "%02d", minute));
        }
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(values.size() - 1);
        minutePicker.setDisplayedValues(values.toArray(new String[0]));
    }
}
