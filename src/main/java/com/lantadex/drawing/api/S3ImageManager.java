/*
 * Moves photos between the app's local photo directory and a fixed S3 bucket through one shared
 * instance. requestPoolId fetches and caches an identity pool id from the configuration API, and
 * initCredentials turns the first id it gets into a caching credentials provider that uploadImage
 * and downloadImage both reuse. Each transfer runs on a new thread with a fresh TransferManager
 * that is shut down when the transfer ends. The generated or given name is used both as the local
 * file name and as the object key. credentialsProvider stays null until a non-null pool id reaches
 * initCredentials, which requestPoolId does for the transfer methods.
 */
package com.lantadex.drawing.api;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transfermanager.Download;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Regions;
import com.lantadex.drawing.error.AppError;
import com.lantadex.drawing.error.ErrorCode;
import com.lantadex.drawing.net.PoolIdResponseMapper;
import com.lantadex.drawing.net.ServerResponseMapper;
import com.lantadex.drawing.utils.AppUtils;
import com.lantadex.drawing.utils.Callback;
import com.lantadex.drawing.utils.CiaoApplication;
import com.lantadex.drawing.utils.ApiResultCallback;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class S3ImageManager
{
    /**
     * Canonical class name, used as the tag for the debug log lines of both transfers.
     */
    static final String className = S3ImageManager.class.getCanonicalName();
	private static S3ImageManager instance = null;

    private final String bucketName = "example-media-bucket";
    /**
     * Cached pool id; null means the next requestPoolId asks the server again. Once set it stays
     * for the life of the instance unless resetInstance clears it.
     */
    String identityPoolId = null;

    /**
     * Shared by every transfer once built; stays null until initCredentials receives a non-null
     * pool id.
     */
    CognitoCachingCredentialsProvider credentialsProvider = null;


    /**
     * Lazily creates the shared instance; after resetInstance the next call builds a new one with
     * no cached pool id or credentials.
     */
    public static S3ImageManager getInstance() {
		if ( instance == null )
			instance = new S3ImageManager();

		return instance;
	}

	public static synchronized void resetInstance() {
        if (instance != null) {
            // Clearing the pool id on the old instance makes anyone still holding it fetch the pool
            // id again.
            instance.identityPoolId = null;
        }

        instance = null;
    }

    /**
     * With a cached id the callback runs at once on the calling thread. Otherwise the server is
     * asked, and each outcome handled below is posted to the main looper; an error from the
     * request is passed on unchanged.
     */
    public void requestPoolId( final Callback callback){
        if ( identityPoolId == null ) {
            ApiRequestQueue.getInstance().getConfigurationAwsCognito(new ApiResultCallback() {
                @Override
                public void onResult( ServerResponseMapper result, final AppError error )
                {
                    if ( error != null )
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onComplete(false, error);
                            }
                        });
                    else {
                        // Only a PoolIdResponseMapper is read, and the exact class must match, so
                        // a subclass would not pass this check.
                        if (result != null && result.getClass().equals(PoolIdResponseMapper.class)) {
                            final PoolIdResponseMapper response = (PoolIdResponseMapper) result;
                            // A status equal to StatusErrorCodeOk's value (0) counts as success,
                            // and the pool id is cached and the credentials built before the
                            // callback sees it.
                            if (response.getStatusCode() == ErrorCode.StatusErrorCodeOk.getValue()) {

                                identityPoolId = response.getPoolId();
                                initCredentials(identityPoolId);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null)
                                            callback.onComplete(true, identityPoolId);
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Request failed.
                                        final int errCode = response.getCode();
                                        // getCode() serves both as the error origin and as the
                                        // group for fromCode, while the status code picks the
                                        // entry; e.g. code -6000 with status -15 resolves to
                                        // LoginErrorCodeWrongPassword.
                                        final AppError appError = new AppError(errCode, ErrorCode.fromCode(errCode, response.getStatusCode()));

                                        if ( callback != null )
                                            callback.onComplete(false, appError);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        } else {
            // Calling initCredentials again is harmless here because it only builds the provider
            // while it is still null.
            initCredentials(identityPoolId);
            if ( callback != null )
                callback.onComplete(true, identityPoolId);
        }
    }

    /**
     * The bitmap is first written to the photo directory under a new random name. That file is
     * then uploaded with the same name as key and deleted locally once the upload result arrives.
     * The callback gets upload.isDone() and the generated name, which is the key to pass to
     * downloadImage later.
     */
    public void uploadImage(final Bitmap media, final Callback callback){
        requestPoolId(new Callback() {
            @Override
            public void onComplete(Boolean result, Object object) {
                // Without a pool id or credentials the upload is not started and the callback is not
                // called.
                if ( result && credentialsProvider != null ) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String fName = generateFileName();
                            if (PhotoStorage.getInstance().savePhoto(media, fName)) {
                                AppUtils.debugLog(className, "UPLOAD_IMAGE");
                                final TransferManager transferManager = new TransferManager(credentialsProvider);
                                // The upload reads the file just saved, so savePhoto must have
                                // written it into getPhotoDirectory() under fName.
                                final Upload upload = transferManager.upload(bucketName, fName, new File(PhotoStorage.getInstance().getPhotoDirectory(), fName));

                                try {
                                    // Blocks this worker thread until the transfer finishes or
                                    // throws; the local copy is removed only after a non-null
                                    // result.
                                    if (upload.waitForUploadResult() != null) {
                                        PhotoStorage.getInstance().deletePhoto(fName);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (callback != null)
                                                    callback.onComplete(upload.isDone(), fName);
                                            }
                                        });
                                    }

                                } catch (InterruptedException | AmazonClientException e) {
                                    e.printStackTrace();
                                    if (callback != null)
                                        callback.onComplete(false, null);
                                } finally {
                                    // Each call builds its own manager, so shutdownNow runs after
                                    // success and failure alike to release that manager's threads.
                                    transferManager.shutdownNow();
                                }
                            } else {
                                if (callback != null)
                                    callback.onComplete(false, null);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * The checks run in order. A name that resolves outside the photo directory is refused, and a
     * file already on disk is returned without any network call. Only then is the object fetched
     * into the photo directory under the same name, so a later call for it takes the second
     * branch.
     */
    public void downloadImage(final String imgName, final Callback callback){
        if ( !isInPhotoDirectory(imgName) ){
            if ( callback != null )
                callback.onComplete(false, null);
        }else if ( PhotoStorage.getInstance().photoExists(imgName) ){
            if ( callback != null )
                callback.onComplete(true, imgName);
        }else
            requestPoolId(new Callback() {
                @Override
                public void onComplete(Boolean result, Object object) {
                    if ( result && credentialsProvider != null ) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.debugLog(className, "DOWNLOAD_IMAGE");

                                final TransferManager transferManager = new TransferManager(credentialsProvider);
                                final File mediaFile = new File(PhotoStorage.getInstance().getPhotoDirectory(), imgName);

                                try {
                                    // download() already asks the bucket for the object, so a
                                    // missing one throws here.
                                    final Download download = transferManager.download(bucketName, imgName, mediaFile);
                                    download.waitForCompletion();

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (callback != null)
                                                callback.onComplete(true, imgName);
                                        }
                                    });

                                } catch (InterruptedException | AmazonClientException e) {
                                    e.printStackTrace();
                                    if (callback != null)
                                        callback.onComplete(false, null);
                                } finally {
                                    transferManager.shutdownNow();
                                }
                            }
                        }).start();
                    }
                }
            });
    }

    public void initCredentials(final String poolId){
        // Built once with the first pool id; later ones do not replace it. Without a pool id yet
        // (null) nothing is built.
        if ( credentialsProvider == null && poolId != null )
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    CiaoApplication.getAppContext(),
                    poolId,
                    Regions.EU_WEST_1);
    }

    /**
     * A random UUID plus ".jpg", 40 characters in all, so two names collide only if their UUIDs
     * do.
     */
    final String generateFileName(){
        return UUID.randomUUID().toString() + ".jpg";
    }

    /**
     * Resolves the name against the photo directory and canonicalizes it, which removes ".." steps
     * and symbolic links. It then walks up the parents looking for the canonical directory. E.g.
     * "a.jpg" or "sub/a.jpg" passes. "../a.jpg" resolves to the directory's parent and "."
     * resolves to the directory itself; neither has the directory among its ancestors, so both
     * fail. An IOException also yields false.
     */
    private boolean isInPhotoDirectory(final String name){
        if ( name == null )
            return false;
        try {
            final File base = new File(PhotoStorage.getInstance().getPhotoDirectory(), "").getCanonicalFile();
            File parent = new File(PhotoStorage.getInstance().getPhotoDirectory(), name).getCanonicalFile().getParentFile();
            while ( parent != null ) {
                if ( parent.equals(base) )
                    return true;
                parent = parent.getParentFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
