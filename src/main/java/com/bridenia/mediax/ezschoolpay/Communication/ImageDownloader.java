/*
 * Fetches one image URL on its own thread and decodes it into a Bitmap. It then hands the bitmap,
 * or a failure, to a DownloadedImageReceiver. Callers construct it and call start(), and the
 * callbacks run on that new thread.
 */
package com.bridenia.mediax.ezschoolpay.Communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader extends Thread {

    private String imageURL = "";

    private DownloadedImageReceiver receiver;


    public ImageDownloader(String imgUrl, DownloadedImageReceiver rcv) {
        imageURL = imgUrl;
        receiver = rcv;
    }

    @Override
    public void run() {
        try {
            URL url = new URL(imageURL);
            // Content that is not an InputStream, a malformed URL and network errors all land in
            // the catch block and end as onFailure.
            InputStream is = (InputStream) url.getContent();
            Bitmap img = BitmapFactory.decodeStream(is);
            is.close();
            if (img != null) {
                receiver.onImageDownloaded(img);
            } else {
                Log.e("IMGDL", "Failed to decode image from " + imageURL);
                receiver.onFailure();
            }
        } catch (Exception e) {
            Log.e("IMGDL", "Failed to download image from " + imageURL);
            e.printStackTrace();
            receiver.onFailure();
        }

    }

    public interface DownloadedImageReceiver {
        void onImageDownloaded(Bitmap image);

        void onFailure();
    }
}
