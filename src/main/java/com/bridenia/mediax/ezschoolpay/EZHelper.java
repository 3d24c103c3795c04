package com.bridenia.mediax.ezschoolpay;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * App-wide helpers that act on an activity's window.
 */
public class EZHelper {

    /**
     * Colours the activity's status bar with the given colour resource.
     */
    public static void SetTitleBarColor(Activity activity, int colourResId) {
        if (activity == null) return;
        Window window = activity.getWindow();
        // The window has to draw the system bar backgrounds itself, and a translucent status bar
        // would ignore the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colourResId));
    }
}
