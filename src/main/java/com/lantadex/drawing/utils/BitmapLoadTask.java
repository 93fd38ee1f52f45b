/*
 * Decodes an image from a content URI on a background thread and hands it to a Callback on the
 * main thread. decodeBitmap reads only the first URI, and any failure yields null, which
 * deliverBitmap reports with success false.
 */
package com.lantadex.drawing.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;

public class BitmapLoadTask extends AsyncTask{

    private Callback callback = null;

    /**
     * The cast needs a Uri array; an empty array throws inside the try of decodeBitmap and yields
     * null.
     */
    protected Object doInBackground(Object[] uris){
        return this.decodeBitmap((Uri[]) uris);
    }

    protected void onPostExecute(Object bitmap){
        deliverBitmap((Bitmap)bitmap);
    }

    public BitmapLoadTask(Callback callback){
        this.callback = callback;
    }

    protected Bitmap decodeBitmap(Uri... uris){
        Context context = CiaoApplication.getAppContext();
        Bitmap bitmap;
        try{
            InputStream inputStream = context.getContentResolver().openInputStream(uris[0]);
            bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
        }
        catch(Exception e){
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    protected void deliverBitmap(Bitmap bitmap){
        super.onPostExecute(bitmap);
        if (this.callback != null)
            this.callback.onComplete(bitmap != null, bitmap);
    }
}
