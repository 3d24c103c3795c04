/*
 * Image view that fetches its picture through ImageCache by a type number and an ID, then shows
 * the returned bitmap.
 */
package com.bridenia.mediax.ezschoolpay.Helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.bridenia.mediax.ezschoolpay.Communication.ImageCache;

public class RemoteImageView extends AppCompatImageView {

    private int imageType = 0;
    private String imageID = "";
    private Context currContext;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        currContext = context;
    }

    public void setImage(int type, String imageID) {
        this.imageType = type;
        this.imageID = imageID;

        // The view keeps its current picture until the bitmap arrives; a failure only logs,
        // leaving it unchanged.
        ImageCache.getImage(currContext, this.imageType, imageID, new ImageCache.ImageReceiver() {
            @Override
            public void onImageLoaded(final Bitmap bm) {
                // runOnUiThread sets the bitmap on the main thread whichever thread the cache
                // calls back on.
                Helpers.getActivityFromContext(currContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNewImageFromBitmap(bm);
                    }
                });
            }

            @Override
            public void onFailure() {
                Log.e("RMIV", "Remote image view failed to set image.");
            }
        });
    }

    protected void setNewImageFromBitmap(Bitmap bm) {
        setImageBitmap(bm);
    }
}
