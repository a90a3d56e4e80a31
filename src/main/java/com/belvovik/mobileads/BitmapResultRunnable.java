/*
 * When run, hands a downloaded bitmap to its AsyncImageLoader's onBitmapLoaded; AsyncImageLoader
 * posts it to the Handler of the thread that started the loader.
 */
package com.belvovik.mobileads;

import android.graphics.Bitmap;

final class BitmapResultRunnable implements Runnable {
    final ImageLoader.AsyncImageLoader loader;
    final Bitmap bitmap;

    BitmapResultRunnable(ImageLoader.AsyncImageLoader loader, Bitmap bitmap) {
        this.loader = loader;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        this.loader.onBitmapLoaded(this.bitmap);
    }
}
