package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.google.zxing.oned.Code128Writer;

/**
 * Draws a value as a Code 128 barcode: black bars on a white background, scaled to the view's
 * width with a quiet zone on each side.
 */
public class BarcodeView extends View {

    /** Blank modules kept on each side of the bars so scanners can find the code. */
    private static final int QUIET_ZONE_MODULES = 10;

    private String value = "";
    /** One entry per module, true for a black bar; null when there is nothing to draw. */
    private boolean[] modules = null;
    private final Paint barPaint = new Paint();

    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.BLACK);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setAntiAlias(false);
    }

    /**
     * Encodes the value and redraws. A null, empty or unencodable value leaves the view blank.
     */
    public void setValue(String newValue) {
        value = newValue == null ? "" : newValue.trim();
        modules = null;
        if (value.length() > 0) {
            try {
                modules = new Code128Writer().encode(value);
            } catch (RuntimeException ex) {
                Log.w("BARCODE", "Could not encode barcode value: " + ex.getLocalizedMessage());
                modules = null;
            }
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);

        if (modules == null || modules.length == 0) return;

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) return;

        int totalModules = modules.length + 2 * QUIET_ZONE_MODULES;
        // Whole-pixel module widths keep every bar the same width; a view too narrow for that
        // falls back to fractional widths.
        float moduleWidth = width >= totalModules ? (float) (width / totalModules) : (float) width / totalModules;
        float barsStart = left + (width - modules.length * moduleWidth) / 2f;
        float bottom = top + height;

        // Consecutive black modules are drawn as one rectangle.
        int i = 0;
        while (i < modules.length) {
            if (modules[i]) {
                int runStart = i;
                while (i < modules.length && modules[i]) i++;
                canvas.drawRect(barsStart + runStart * moduleWidth, top, barsStart + i * moduleWidth, bottom, barPaint);
            } else {
                i++;
            }
        }
    }
}
