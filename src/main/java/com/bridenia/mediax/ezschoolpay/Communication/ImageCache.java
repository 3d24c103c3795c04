/*
 * Serves images identified by a numeric type and a string id. It looks first in the app's cache
 * directory; otherwise it downloads the image with ImageDownloader and stores it there as
 * type_id.jpg. getImage reports through ImageReceiver. Cache hits and cache errors arrive on the
 * caller's thread, while downloaded images and download failures arrive on the downloader's
 * thread. removeImage and removeAllImages delete files named the same way, so a later getImage
 * downloads the image again. The server host follows JSRQ's demonstration flag at the time of each
 * call.
 */
package com.bridenia.mediax.ezschoolpay.Communication;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Simple class which retrieves images from the cache (or from
 * the server if the image is not cached yet)
 */

public class ImageCache {
    public static void getImage(final Context ctx, final int type, final String id, final ImageReceiver receiver) {
        // attempt to retrieve the image from cache
        File cacheDir = ctx.getCacheDir();
        if (cacheDir.exists()) {
            // This name must match the one written after a download and the one removeImage
            // deletes; for example, type 3 and id 42 give 3_42.jpg.
            File cacheFile = new File(cacheDir, type + "_" + id + ".jpg");
            if (cacheFile.exists()) {
                // image already exists in cache, attempt to decode it from the file
                Bitmap img = BitmapFactory.decodeFile(cacheFile.getPath());
                if (img != null) {
                    receiver.onImageLoaded(img);
                } else {
                    Log.d("IMGC", "Failed to decode an image from the cache " + type + "_" + id);
                    // A cached file that cannot be decoded is left in place, so later calls for
                    // the same image keep failing until removeImage deletes it.
                    receiver.onFailure();
                }
            } else {
                // need to open the image from the server
                // default to the production host
                String url = "https://www.lunchfunds.example/UserControls/General/ImageHandler.ashx";
                if (JSRQ.isDemonsrationMode())
                    url = "http://demonstration.lunchfunds.example/UserControls/General/ImageHandler.ashx";
                // Type and id go into the query string as given, with no URL encoding.
                new ImageDownloader((url + "?Type=" + type + "&ID=" + id), new ImageDownloader.DownloadedImageReceiver() {
                    @Override
                    public void onImageDownloaded(Bitmap image) {
                        // The caller gets the image before it is written to disk, so a failed
                        // write below only loses the cached copy and never changes the result.
                        receiver.onImageLoaded(image);
                        // write the image to cache
                        File cacheDir = ctx.getCacheDir();
                        File cacheFile = new File(cacheDir, type + "_" + id + ".jpg");
                        FileOutputStream outStream = null;
                        try {
                            outStream = new FileOutputStream(cacheFile);
                            // The cached copy is re-encoded as JPEG at quality 90, whatever format
                            // the server sent.
                            image.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure() {
                        receiver.onFailure();
                    }
                }).start();

            }
        } else {
            // cache is not available for some reason
            Log.d("IMGC", "Cache directory not available");
            receiver.onFailure();
        }
    }

    public static void removeImage(final Context ctx, final int type, final String id) {
        File cacheDir = ctx.getCacheDir();
        if (cacheDir.exists()) {
            File cacheFile = new File(cacheDir, type + "_" + id + ".jpg");
            if (cacheFile.exists()) {
                if (cacheFile.delete()) {
                    Log.d("DEL", "Cache Image deleted");
                }
            }
        }
    }

    public static void removeAllImages(final Context ctx) {
        File[] files = ctx.getCacheDir().listFiles();
        // Any file whose name contains both an underscore and ".jpg" anywhere is deleted, not only
        // names built by getImage; every file name is logged either way.
        for (File file : files) {
            String filename = file.getName();
            if (filename.contains("_") && filename.contains(".jpg")) {
                if (file.delete())
                    Log.d("DEL", "Removed " + file.getName());
            }
            Log.d("Files", "FileName:" + file.getName());
        }
    }



    /**
     * When the image had to be downloaded, these callbacks run on the download thread rather than
     * the caller's thread.
     */
    public interface ImageReceiver {
        void onImageLoaded(Bitmap picture);

        void onFailure();
    }
}
