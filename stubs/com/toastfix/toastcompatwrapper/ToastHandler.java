// Stand-in for toastcompatwrapper's ToastHandler (no registry serves it): makes toasts on the main
// thread (the library also guards Android 7.1's BadTokenException, which has no effect here).
package com.toastfix.toastcompatwrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public final class ToastHandler {

    private ToastHandler() {
    }

    public static Toast getToastInstance(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }
}
