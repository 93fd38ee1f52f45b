/*
 * Saves, loads, deletes and checks JPEG photos in a fixed folder under external storage, creating
 * the folder and a .nomedia marker when needed. Every method resolves the folder through the same
 * path. Loading decodes into one preallocated bitmap buffer kept by the shared instance.
 */
package com.lantadex.drawing.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lantadex.drawing.utils.CiaoApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoStorage {

    private static PhotoStorage instance = null;
    /**
     * One 1024 x 1024 ARGB_8888 buffer at 4 bytes per pixel, or 4 MiB, allocated with the instance
     * and offered to every decode for reuse.
     */
    private Bitmap decodeBuffer = Bitmap.createBitmap(1024,1024, Bitmap.Config.ARGB_8888);

    public static PhotoStorage getInstance() {
        if (instance == null) {
            instance = new PhotoStorage();
        }
        return instance;
    }

    /**
     * Returns true only after the file is written and closed. Returns false for a null photo, or
     * when the directory, the .nomedia file, opening, compressing or closing fails.
     */
    public boolean savePhoto(Bitmap photo, String photoName) {
        boolean result = false;
        if (photo != null) {
            File bitmapFile;
            File localDirectory = CiaoApplication.getAppContext().getExternalCacheDir();

            // The folder is CiaoExY/photo under the external storage root.
            localDirectory = new File(android.os.Environment.getExternalStorageDirectory(), "CiaoExY/photo");
            // Continues only if the folder exists or mkdirs creates it; otherwise result stays
            // false.
            if ((localDirectory.exists()) || (localDirectory.mkdirs())) {
                // crea un file .nomedia per evitare che le foto appaiano nel gallery
                File nomediaFile = new File(localDirectory, ".nomedia");
                if (!nomediaFile.exists()) {
                    try {
                        nomediaFile.createNewFile();
                    } catch (IOException e) {
                        return result;
                    }
                }

                FileOutputStream bitmapOutputStream = null;
                try {
                    if (photoName == null) {
                        // A null name falls back to a single fixed file name, so unnamed saves
                        // overwrite one another.
                        photoName = "ciao_photo.jpg";
                    }
                    bitmapFile = new File(localDirectory, photoName);
                    bitmapOutputStream = new FileOutputStream(bitmapFile);
                    // Writes JPEG at quality 60, and a false return from compress counts as
                    // failure. This early return still runs the finally block, so the stream is
                    // closed.
                    if (!photo.compress(Bitmap.CompressFormat.JPEG, 60, bitmapOutputStream)) {
                        return result;
                    }
                } catch (IOException e) {
                    return result;
                } finally {
                    if (bitmapOutputStream != null) {
                        try {
                            bitmapOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed close makes the method return false even after a successful
                            // compress, because this return skips the line that sets result to
                            // true.
                            return result;
                        }
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the folder path, or null if the folder neither exists nor can be created. Unlike
     * savePhoto, a failure to create .nomedia is ignored here and the path is still returned.
     */
    public String getPhotoDirectory() {
        String path = null;
        File localDirectory = CiaoApplication.getAppContext().getExternalCacheDir();

        localDirectory = new File(android.os.Environment.getExternalStorageDirectory(), "CiaoExY/photo");
        if ((localDirectory.exists()) || (localDirectory.mkdirs())) {
            // crea un file .nomedia per evitare che le foto appaiano nel gallery
            File nomediaFile = new File(localDirectory, ".nomedia");
            if (!nomediaFile.exists()) {
                try {
                    nomediaFile.createNewFile();
                } catch (IOException e) {
                }
            }
            path = localDirectory.getPath();
        }
        return path;
    }

    private Bitmap decodeBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inBitmap asks BitmapFactory to decode into decodeBuffer's memory instead of allocating a
        // new bitmap.
        options.inBitmap = decodeBuffer;
        // decodeFile returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }

    public Bitmap loadPhoto(String photoName) {
        Bitmap image = null;
        String dir = getPhotoDirectory();
        image = decodeBitmap(dir + "/" + photoName);
        return image;
    }

    public boolean deletePhoto(String photoName) {
        boolean result = false;
        String dir = getPhotoDirectory();
        File file = new File(dir, photoName);
        // File.delete returns false when nothing was deleted, for example when the file is absent.
        result = file.delete();
        return result;
    }

    public boolean photoExists(String photoName) {
        boolean result = false;
        String dir = getPhotoDirectory();
        File file = new File(dir, photoName);
        result = file.exists();
        return result;
    }

}
