/*
 * Fetches a bitmap over HTTP on HttpRequest's shared executor and shows it in a NetworkImageView
 * on the main thread. load() returns a Request that collects headers and the placeholder and error
 * resource ids, and into() starts the work. The placeholder is set at once, fetch() runs in the
 * background, and the result is posted back to the main looper. The view's tag holds the URL last
 * asked for, so only the newest request for a view may set its image.
 */
package cn.m4399.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads an image from a URL on a background thread into a NetworkImageView.
 */
public class ImageLoader {
    /**
     * One eagerly created shared instance; it holds no state, and each load makes a fresh Request.
     */
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public Request load(String url) {
        return new Request(url);
    }

    public static class Request {
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * A resource id of 0 means none: no placeholder is set, and a failure leaves whatever the
         * view already showed.
         */
        private int placeholder;
        private int error;

        Request(String url) {
            this.url = url;
        }

        public Request header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Request placeholder(int resId) {
            placeholder = resId;
            return this;
        }

        public Request error(int resId) {
            error = resId;
            return this;
        }

        /** Shows the placeholder, then the image, or the error image when it cannot be loaded. */
        public void into(final NetworkImageView view) {
            if (placeholder != 0) {
                view.setImageResource(placeholder);
            }
            // A view reused for another URL meanwhile keeps the later image.
            view.setTag(url);
            HttpRequest.EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = fetch();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Dropped when into() was called on this view with another URL in the
                            // meantime; two requests for the same URL both pass.
                            if (!url.equals(view.getTag())) {
                                return;
                            }
                            if (bitmap != null) {
                                view.setImageBitmap(bitmap);
                            } else if (error != 0) {
                                view.setImageResource(error);
                            }
                        }
                    });
                }
            });
        }

        private Bitmap fetch() {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
                // Any status other than 200 gives null, and so the error image.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    conn.disconnect();
                    return null;
                }
                byte[] bytes = HttpRequest.readBytes(conn.getInputStream());
                conn.disconnect();
                // decodeByteArray returns null for bytes it cannot decode, which also leads to the
                // error image.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                Logger.w("image %s failed: %s", url, e);
                return null;
            }
        }
    }
}
