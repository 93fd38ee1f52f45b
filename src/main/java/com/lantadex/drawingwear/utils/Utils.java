/*
 * Static helpers for the watch app: debug logging gated by a build flag, screen metrics, loading a
 * JSON array from assets, mapping a palette colour to its dark variant, and turning a Wearable
 * Asset into a Bitmap. Each helper that reads resources or assets gets its context from
 * CiaoWearApplication.getCiaoApplicationContext(), so all of them depend on that call returning a
 * usable context.
 */
package com.lantadex.drawingwear.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lantadex.drawing.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.Wearable;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class Utils {

    public static final String appName = "com.lantadex.drawing";
    public static final String PREFERENCES_NAMESPACE = "CiaoEY";

    private static final String BASE_MAINSERVER_STAGE = "https://server.example/rest-1.v1/";
    private static final String BASE_MAINSERVER_PROD = "https://server.example/rest-1.v1/";

    /**
     * Flipping this one flag switches both the server picked for HOST_MAIN and whether debug()
     * logs, since DEBUG is its inverse.
     */
    public static final Boolean PRODUZIONE = false;

    private static final Boolean DEBUG = !PRODUZIONE;

    public static final String HOST_MAIN = ((PRODUZIONE)?(BASE_MAINSERVER_PROD):(BASE_MAINSERVER_STAGE));

    private static String versionNumber;

    public static void debug(String aTag, String aText) {
        if(DEBUG) {
            Log.d(aTag, aText);
        }
    }

    /**
     * Display density factor; for example, at density 2.0, dpiToPixels(10) returns 20 pixels.
     */
    public static float dpi() {
        return CiaoWearApplication.getCiaoApplicationContext().getResources().getDisplayMetrics().density;
    }

    public static float dpiToPixels(float aValue) {
        return aValue * dpi();
    }

    public static int getScreenHeight() {
        return CiaoWearApplication.getCiaoApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth() {
        return CiaoWearApplication.getCiaoApplicationContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Sizes the buffer from available() and reads once, then decodes as UTF-8 and parses a JSON
     * array. Any failure, such as a missing file or malformed JSON, is printed and null is
     * returned.
     */
    public static JSONArray loadJSONFromAsset(String aJSONFileName) {
        JSONArray jsonArray = null;
        try {
            Context context = CiaoWearApplication.getCiaoApplicationContext();
            InputStream is = context.getAssets().open(aJSONFileName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");
            jsonArray = new JSONArray(json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * The two arrays are matched by position: a colour at index i in ciao_colors maps to index i
     * in ciao_dark_colors. A colour not in the palette falls back to the first dark colour.
     */
    public static int getDarkColorFromColor(int aColor) {
        int[] colors = CiaoWearApplication.getCiaoApplicationContext().getResources().getIntArray(R.array.ciao_colors);
        int[] colors_dark = CiaoWearApplication.getCiaoApplicationContext().getResources().getIntArray(R.array.ciao_dark_colors);
        int i=0;
        for(int c : colors) {
            if(c==aColor) {
                return colors_dark[i];
            }
            i++;
        }
        return colors_dark[0];
    }


    /**
     * With a null asset, returns a screen-sized bitmap filled with aDefaultColor. Otherwise it
     * connects if needed, fetches the asset's stream and decodes it. It returns null when the
     * connection fails or no stream comes back. The await() and blockingConnect calls block the
     * calling thread.
     */
    public static Bitmap loadBitmapFromAsset(Asset aAsset, int aDefaultColor, GoogleApiClient aGoogleApiClient ) {
        if (aAsset == null) {

            Bitmap bmp = Bitmap.createBitmap(getScreenWidth(), getScreenHeight(), Bitmap.Config.ARGB_8888);
            bmp.eraseColor(aDefaultColor);
            return bmp;
        } else {
            if(!aGoogleApiClient.isConnected()) {
                // Waits at most 30 s; on failure the caller gets null rather than a bitmap.
                ConnectionResult result = aGoogleApiClient.blockingConnect(30,  TimeUnit.SECONDS);
                if (!result.isSuccess()) {
                    return null;
                }
            }
            // convert asset into a file descriptor and block until it's ready
            InputStream assetInputStream = Wearable.DataApi.getFdForAsset(
                    aGoogleApiClient, aAsset).await().getInputStream();
            // The client is disconnected here even if it was already connected on entry, so
            // callers cannot expect it to remain connected afterwards.
            aGoogleApiClient.disconnect();

            if (assetInputStream != null) {
                // decode the stream into a bitmap
                return BitmapFactory.decodeStream(assetInputStream);

            } else {
                return null;
            }
        }
    }

}
