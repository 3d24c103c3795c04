package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

/**
 * RemoteImageView that shows its loaded photo cropped to a circle.
 */
public class RoundedImageView extends RemoteImageView {

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void setNewImageFromBitmap(Bitmap bm) {
        if (bm == null) {
            setImageDrawable(null);
            return;
        }
        RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(getResources(), bm);
        // Circular uses half the shorter side as the radius; a non-square photo is centred.
        rounded.setCircular(true);
        rounded.setAntiAlias(true);
        setImageDrawable(rounded);
    }
}
