/*
 * Keeps decoded bitmaps in an in-memory LRU cache keyed by string, sized to one eighth of the heap
 * the runtime allows. loadImage fills an ImageView from the cache when it can. Otherwise it shows
 * a placeholder, loads the image in the background and caches the result.
 */
package com.lantadex.drawing.api;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;
import android.widget.ImageView;

import com.lantadex.drawing.utils.BitmapLoadTask;
import com.lantadex.drawing.utils.Callback;

public class ImageCache {

    private static ImageCache instance = null;

    /**
     * Example: a 256 MB heap limit gives 262144 KB here and a cache of 32768 KB. sizeOf also
     * counts bitmaps in KB, so the limit and the entry sizes use the same unit.
     */
    private final int maxKb = (int)(Runtime.getRuntime().maxMemory() / 1024);
    private final int cacheSize = maxKb / 8;
    private LruCache<String, Bitmap> cache;

    public static ImageCache getInstance() {
        if (instance == null) {
            instance = new ImageCache();
            instance.initCache();
        }

        return instance;
    }

    private void initCache() {
        cache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public void putBitmap(String key, Bitmap value) {
        // An existing entry is kept rather than replaced, and the lookup also marks it as recently
        // used.
        if (getBitmap(key) == null) {
            cache.put(key, value);
        }
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void loadImage(ImageView view, Uri imageUri, String key, int placeHolderResourceId) {
        Bitmap image = getBitmap(key);
        if (image == null) {
            // begin loading
            view.setImageResource(placeHolderResourceId);
            // The Uri[] itself is the task's parameter array, which doInBackground casts to Uri[].
            new BitmapLoadTask(new Callback() {
                @Override
                public void onComplete(Boolean result, Object res) {
                    // On failure the placeholder stays in the view and nothing is cached.
                    if (result) {
                        Bitmap image = (Bitmap)res;
                        view.setImageBitmap(image);
                        putBitmap(key, image);
                    }
                }
            }).execute(new Uri[]{imageUri});
        } else {
            view.setImageBitmap(image);
        }
    }

}
