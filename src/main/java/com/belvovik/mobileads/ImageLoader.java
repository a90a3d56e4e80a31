/*
 * Downloads images off the calling thread and hands them back on the thread that started the
 * download. AsyncImageLoader.start captures a Handler on the calling thread, and run fetches the
 * bitmap through loadBitmap. The result is posted back through BitmapResultRunnable to
 * onBitmapLoaded, which ImageViewLoader implements to fill an ImageView.
 */
package com.belvovik.mobileads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class ImageLoader {
    private final static String TAG = ImageLoader.class.getSimpleName();

    /**
     * Returns null for a null or empty URL, for any failure to open or read the stream, and when
     * BitmapFactory cannot decode the data.
     */
    public static Bitmap loadBitmap(String imageUrl) {
        if (imageUrl == null || imageUrl.length() == 0) {
            return null;
        }

        Bitmap bitmap = null;
        InputStream in = null;

        try {
            URL url = new URL(imageUrl);
            in = url.openStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // no-op
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // no-op
            }
        }

        return bitmap;
    }

    public abstract static class AsyncImageLoader extends Thread {
        private String url;

        private Handler handler;

        public AsyncImageLoader(String url) {
            this.url = url;
        }

        @Override
        public synchronized void start() {
            // The Handler binds to the looper of the thread that calls start, so start must be
            // called from a thread with a Looper, normally the main thread.
            handler = new Handler();
            super.start();
        }

        @Override
        public void run() {
            // Interruption is checked before and after the download so that a cancelled loader
            // never delivers a result; the download itself is not aborted.
            if (isInterrupted()) {
                return;
            }

            Bitmap result = loadBitmap(url);

            if (isInterrupted()) {
                return;
            }

            // If run is called directly without start, the handler is null and the callback runs
            // on the current thread.
            if (handler == null) {
                onBitmapLoaded(result);
                return;
            }

            handler.post(new BitmapResultRunnable(this, result));
        }

        protected abstract void onBitmapLoaded(Bitmap result);
    }

    public final static class ImageViewLoader extends AsyncImageLoader {
        /**
         * Weak, so a pending download does not keep a discarded view alive; once the reference is
         * cleared, the result is dropped.
         */
        private WeakReference<ImageView> imageViewRef;

        private Runnable onLoaded;

        public ImageViewLoader(String url, ImageView imageView, Runnable onLoaded) {
            super(url);

            this.imageViewRef = new WeakReference<>(imageView);
            this.onLoaded = onLoaded;
        }

        @Override
        protected final void onBitmapLoaded(Bitmap result) {
            // A failed download leaves the view unchanged and skips onLoaded.
            if (result == null) {
                return;
            }

            ImageView imageView = imageViewRef.get();

            if (imageView == null) {
                return;
            }

            imageView.setImageBitmap(result);

            if (onLoaded != null) {
                onLoaded.run();
            }

            // Cleared so that the completion callback runs at most once.
            onLoaded = null;
        }
    }
}
