// Stand-in for the ImageFetcher of Google's bitmapfun sample: loads the picture at a URL into an ImageView (fetched on a background thread, set on the main thread); no cache.
package com.google.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean fadeIn = true;

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    /**
     * In this stub each call starts its own thread, with no cache and no cancelling of an earlier
     * load for the same view. The bitmapfun class caches bitmaps and cancels stale work for a
     * view.
     */
    public void loadImage(final String url, final ImageView view, int loadingResId) {
        view.setImageResource(loadingResId);
        new Thread("ImageFetcher") {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setImageBitmap(bitmap);
                            if (fadeIn) {
                                AlphaAnimation fade = new AlphaAnimation(0, 1);
                                fade.setDuration(200);
                                view.startAnimation(fade);
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private static Bitmap fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.w("ImageFetcher", "cannot load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Nothing is kept on disk. */
    public void flushCache() {
    }

    /** Nothing is kept on disk. */
    public void closeCache() {
    }
}
