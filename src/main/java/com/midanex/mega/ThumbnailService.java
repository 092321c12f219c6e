/*
 * Android service that creates square thumbnails for image documents in the loaded file tree, one
 * document per pass. Each pass runs GetForCheckTask in the background to pick the next document
 * that has no thumbnail file yet. If the server already holds a thumbnail, it is downloaded with
 * MegaApi.getThumbnail. Otherwise ProcessTask decodes a complete local copy, crops and scales it
 * to JPEG, and uploads it with MegaApi.setThumbnail. Each success calls startProcessing again, so
 * the service loops until no candidate is left or a failure cancels it, and then stops itself.
 * Static members hold the folder, bitmap cache and registered local files, so callers can read
 * thumbnails without the service running.
 */
package com.midanex.mega;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

@SuppressWarnings("unchecked")
public class ThumbnailService extends Service {

    /**
     * Created in onCreate, so delayed retries run on that thread; finishProcessing clears every
     * pending post.
     */
    private Handler handler;
    /**
     * Set by cancelProcessing and never reset on this instance, so pending retries and late
     * callbacks return early.
     */
    private boolean canceled;
    /**
     * Set once the loop starts and never cleared, so later start commands to the same instance do
     * not begin a second loop.
     */
    private boolean running;

    /**
     * Static, so the throttle in runIfNecessary is shared by all callers in the process; the
     * initial 0 lets the first call through.
     */
    private static long lastRun = 0;

    private FileTree fileTree;
    /**
     * Hashes of documents that failed more than five tries; the pick task skips them only for this
     * instance's lifetime.
     */
    private List<String> ignoreHashes;

    /**
     * Random value from 0 to 999, appended to each log line to tell service instances apart.
     */
    private int id;

    /**
     * Edge length in pixels of the square output; decodeFile samples at twice this so the source
     * still has detail to scale down.
     */
    private static int THUMBNAIL_SIZE = 120;

    /**
     * Files here are named by document hash; ProcessTask writes "<hash>.tmp" first and renames it
     * when done.
     */
    public static File thumbDir;

    // Written on the main thread, read by GetForCheckTask in the background.
    public static Map<String, File> documentLocalFiles = Collections.synchronizedMap(new HashMap<String, File>());

    /**
     * Maps hash to bitmap and may hold null to remember that no thumbnail exists; entries are
     * removed after a new file is written so getBitmap reloads it.
     */
    public static ThumbnailCache thumbnailCache = new ThumbnailCache();

    public void onCreate() {
        super.onCreate();
        log("onCreate");

        getThumbFolder(this);

        handler = new Handler();
        ignoreHashes = new ArrayList<String>();
        id = (new Random()).nextInt(1000);
    }


    public static File getThumbFolder(Context context){
        if(thumbDir == null){
            // getDir creates the folder in the app's private storage if it does not exist.
            thumbDir = context.getDir("thumbnails6", Context.MODE_PRIVATE);
        }

        return thumbDir;
    }

     public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");

        boolean started = true;

        // Stored on MegaApi's static field, where the later download and upload calls read it.
        MegaApi.credentials = Preferences.getCredentials(this);
        if(MegaApi.credentials == null){
            started = false;
        }

        fileTree = FileTreeCache.getLoaded();
        if(fileTree == null){
            started = false;
        }

        if(!ThumbnailSettings.isEnabled(this) || (ThumbnailSettings.isWifiOnly(this) && !Util.isOnWifi(this))){
            started = false;
        }

        // Without credentials, a loaded file tree, the thumbnails setting on, or Wi-Fi when the
        // Wi-Fi-only setting is on, the service stops, with any running pass. A start while
        // already running does nothing.
        if(!started){
            cancelProcessing();
        }else if(!running){
            running = true;
            startProcessing();
        }

        // If the system kills the service, it restarts it and redelivers this intent.
        return START_REDELIVER_INTENT;
    }

    private void cancelProcessing() {
        log("cancel");
        // Set before stopping, so callbacks still in flight see the flag and do nothing.
        canceled = true;
        finishProcessing();
    }

    private void startProcessing(){
        log("start");
        // Read again because the cached tree may have changed since onStartCommand checked it.
        fileTree = FileTreeCache.getLoaded();
        if(fileTree == null){
            cancelProcessing();
        }else{
            (new GetForCheckTask()).execute(ignoreHashes);
        }
    }

    private void processDocument(final MegaDocument document, final int tryCount){
        log("downloadImage " + document.getName());

        if(canceled){
            return;
        }

        // The delay grows with tryCount × 3 s: try 0 runs at once, try 2 waits 6 s, try 5 waits 15
        // s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancellation can happen during the delay.
                if(canceled){
                    return;
                }

                processDocumentExecute(document, tryCount);
            }
        }, tryCount * 3 * 1000);
    }

    private void processDocumentExecute(final MegaDocument document, final int tryCount) {
        log("downloadImageExecute " + id);

        // Tries 0 to 5 are allowed. At tryCount 6 the hash is ignored and the loop moves on,
        // because the pick task would otherwise return the same document again.
        if(tryCount > 5){
            log("downloadImageExecute too much try counts");
            ignoreHashes.add(document.getHash());
            startProcessing();
        }else{
            // A document with thumbnail info is downloaded. Otherwise GetForCheckTask has already
            // attached a complete local file.
            if(document.getThumbInfo() != null){
                downloadThumbnail(document, tryCount);
            }else{
                log("my thumbnail file! " + document.getLocalFile().getAbsolutePath());

                ResizerParams params = new ResizerParams();
                params.document = document;
                params.file = document.getLocalFile();

                new ProcessTask().execute(params);
            }
        }
    }

    private void downloadThumbnail(final MegaDocument document, final int tryCount){
        log("downloadThumbnail " + document.getHash());

        MegaApi.getThumbnail(document, new MegaApi.GenericObjectListener() {
            @Override
            public void onResult(Object object, MegaError error) {
                if(error == null && object != null){
                    byte[] bytes = ((byte[]) object);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    log(bitmap + " of bitmap");

                    // Bytes that do not decode count as a failed try and are retried with a longer
                    // delay.
                    if(bitmap == null){
                        processDocument(document, tryCount + 1);
                    }else{
                        // The downloaded bytes are saved as they are, not re-encoded.
                        File thumbFile = new File(getThumbFolder(ThumbnailService.this), document.getHash());
                        try {
                            thumbFile.delete();
                            thumbFile.createNewFile();

                            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(thumbFile))) {
                                bos.write(bytes);
                                bos.flush();
                            }
                        } catch (IOException e) {
                            log("io exception");
                            // A write failure stops the whole service rather than retrying.
                            cancelProcessing();
                            return;
                        }

                        thumbnailCache.remove(document.getHash());
                        Util.sendBroadcastIntentRefresh(ThumbnailService.this, false);

                        // The next pass skips this document because its thumbnail file now exists.
                        startProcessing();

                        log("cancelling in the bottom");
                    }

                }else{
                    if(!canceled){
                        log("error " +  error.getErrorCode());
                        processDocument(document, tryCount + 1);
                    }
                }

            }
        });
    }

    /**
     * Depth-first walk that collects files passing isPossibleThumbnail. Java locks are reentrant,
     * so the recursive calls can re-enter the synchronized block on fileTree.
     */
    private void getAllImages(List<MegaDocument> imageList, MegaDocument folder){
        if (folder != null){
            synchronized (fileTree) {
                ArrayList<MegaDocument> documentList = fileTree.getChildrenSorted(folder);
                for(MegaDocument document : documentList){
                    if(document.getType() ==  MegaDocument.DocumentType.FOLDER) {
                        getAllImages(imageList, document);
                    }else if(document.getType() ==  MegaDocument.DocumentType.FILE) {
                        if(isPossibleThumbnail(document)){
                            imageList.add(document);
                        }
                    }
                }
            }
        }
    }

    private void finishProcessing(){
        log("finish");
        // A null token removes every pending callback, including delayed retries.
        handler.removeCallbacksAndMessages(null);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void log(String message){
        Util.log("ThumbnailService", message + " id: " + id);
    }

    public static void logs(String message){
        Util.log("ThumbnailService", message);
    }

    /**
     * Loads from disk only on a cache miss and caches the result even when it is null, so missing
     * thumbnails are not looked up again until the entry is removed. A file that fails to decode
     * is deleted so it can be regenerated.
     */
    public static Bitmap getBitmap(MegaDocument document, Context context){


        if(!isBitmapCached(document)){
            File thumbDir = getThumbFolder(context);
            File thumb = new File(thumbDir, document.getHash());
            Bitmap bitmap = null;

            if(thumb.exists() && thumb.length() > 0){
                bitmap = getBitmapForCache(thumb, context);
                if(bitmap == null){
                    thumb.delete();
                }
            }
            thumbnailCache.put(document.getHash(), bitmap);
        }
        return thumbnailCache.get(document.getHash());
    }

    public static boolean isBitmapCached(MegaDocument document){
        return thumbnailCache.containsKey(document.getHash());
    }

    private static Bitmap getBitmapForCache(File thumb, Context context){
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options let older Android releases reclaim the pixel memory of cached bitmaps.
        options.inPurgeable = true;
        options.inInputShareable= true;
        Bitmap bmp = BitmapFactory.decodeFile(thumb.getAbsolutePath(),options);

        return bmp;
    }

    /**
     * Registers a local copy for the next pass and starts the service. Returns false without doing
     * either for non-images or files over 10 MB.
     */
    public static boolean addLocalFile(Context context, MegaDocument document, File file){
        if(!isPossibleThumbnail(document)){
            return false;
        }

        documentLocalFiles.put(document.getHash(), file);

        context.startService(new Intent(context, ThumbnailService.class));
        return true;
    }

    public static boolean isPossibleThumbnail(MegaDocument document) {
        // files above 10 MB are skipped
        if(document.getSize() > 10485760L){
            return false;
        }

        if(!document.getMimeType().isImage()){
            return false;
        }

        return true;
    }

    public static void runIfNecessary(Context context){
        long time = System.currentTimeMillis();

        // at most once every 7 minutes
        if((time - lastRun) > 420000L){
            lastRun = time;

            context.startService(new Intent(context, ThumbnailService.class));
        }
    }

    /**
     * Returns false only when the temp file cannot be created or JPEG compression fails, which
     * cancels the service. Every other outcome returns true and continues the loop.
     */
    class ProcessTask extends AsyncTask<ResizerParams, Void, Boolean> {

        /**
         * The rename's result is not checked.
         */
        private void move(File resultFile, MegaDocument document){
            resultFile.renameTo(new File(resultFile.getParentFile(),
                    document.getHash()));
        }

        @Override
        protected Boolean doInBackground(ResizerParams... args) {
            ResizerParams resizerParams = args[0];

            // The temp name keeps a half-written file from counting as finished, since the pick
            // task looks only for the bare hash name.
            File resultFile = new File(getThumbFolder(ThumbnailService.this), resizerParams.document.getHash() + ".tmp");
            if(resultFile.exists()){
                resultFile.delete();
            }

            try {
                resultFile.createNewFile();
            } catch (IOException e) {
                log("resizer no create file!");
                return false;
            }

            Bitmap bitmap = decodeFile(resizerParams.file, THUMBNAIL_SIZE * 2);

            bitmap = fixExifOrientation(resizerParams.file, bitmap);

            // Local temp copies are deleted right after decoding, whether or not decoding worked.
            if(Util.isLocalTemp(ThumbnailService.this, resizerParams.file)){
                log("DELETING THUMB CACHE!!!");
                resizerParams.file.delete();
            }

            // The empty temp file still gets the final name, so the document counts as done and is
            // not picked again. getBitmap ignores zero-length files.
            if(bitmap == null){
                log("bitmap is null");
                move(resultFile, resizerParams.document);
                return true;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if(width == 0 || height == 0){
                log("width or height is null");
                move(resultFile, resizerParams.document);
                return true;
            }

            // Scale maps the shorter side to 120. For 480×640 portrait: scale 0.25 and y = 160 /
            // -3 = -53, so about 13 output rows are cut from the top and 27 from the bottom. For
            // 640×480 landscape: x = -80, so 20 output columns are cut from each side, a centered
            // crop.
            double scale = (double) THUMBNAIL_SIZE / (double) Math.min(width, height);
            int x = 0;
            int y = 0;
            if(height > width){
                y = (height - width) / -3;
            }else{
                x = (width - height) / -2;
            }


            log(String.format("Translate x: %d y: %d ; Source w: %d h: %d",
                    x, y, width, height));

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            Bitmap resultBitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, conf);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.setDensity(bitmap.getDensity());

            Matrix matrix = new Matrix();
            // The translation is in source pixels and is applied before scaling.
            matrix.preTranslate(x, y);
            matrix.postScale((float) scale, (float) scale);

            canvas.drawBitmap(bitmap, matrix, null);

            try {
                FileOutputStream stream = new FileOutputStream(resultFile);
                // JPEG at quality 85.
                boolean compressResult = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                stream.close();
                if(!compressResult){
                    resultFile.delete();
                    return false;
                }
            } catch (IOException e) {
                log("file not found?");
                e.printStackTrace();
            }

            try {
                // Upload failures are only logged, and the local thumbnail is still kept.
                MegaApi.setThumbnail(resizerParams.document, Util.readFile(resultFile), null, 0);
            } catch (IOException e) {
                log("can not read file into bytes");
                e.printStackTrace();
            }

            // The rename comes after the upload, so the final name appears only once all work is
            // done.
            move(resultFile, resizerParams.document);
            thumbnailCache.remove(resizerParams.document.getHash());
            Util.sendBroadcastIntentRefresh(ThumbnailService.this, false);

            return true;
        }

        /**
         * Handles only the 90, 180 and 270 rotation tags. Mirrored tags, missing tags or
         * unreadable EXIF leave the bitmap unchanged.
         */
        private Bitmap fixExifOrientation(File file, Bitmap bitmap) {
            int exifOrientation = 0;
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                exifOrientation =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
            } catch (IOException e) {
            }
            int angle = 0;
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                angle = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                angle = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                angle = 270;
            }
            if(angle == 0){
                log("no rotation");
            }else{
                log("rotating " + angle);
                if(bitmap != null){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    // Makes a rotated, filtered copy, swapping width and height for 90 and 270.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                            matrix, true);
                }
            }
            return bitmap;
        }

        /**
         * The first pass reads only the dimensions. The sample size then doubles while both halves
         * stay at least size. For 4000×3000 and size 240: the sample goes 1, 2, 4, 8 and stops
         * because 3000/8/2 = 187 < 240, giving a 500×375 bitmap. Returns null if the file cannot
         * be read.
         */
        private Bitmap decodeFile(File file, int size){
            int scale = 1;
            Bitmap bitmap = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream in = new FileInputStream(file);
                BitmapFactory.decodeStream(in, null, options);
                in.close();

                while(options.outWidth/scale/2>=size
                        && options.outHeight/scale/2>=size)
                    scale*=2;

                BitmapFactory.Options optionsSample = new BitmapFactory.Options();
                optionsSample.inSampleSize = scale;
                in = new FileInputStream(file);
                bitmap = BitmapFactory.decodeStream(in, null, optionsSample);
                in.close();

            } catch (IOException e) {
                log("not found :(");
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Boolean shouldContinueObject) {
            boolean shouldContinue = shouldContinueObject;
            log(shouldContinue + " of should continue");
            if(!shouldContinue){
                cancelProcessing();
            }else{
                startProcessing();
            }
        }
    }

    class GetForCheckTask extends AsyncTask<List<String>, Void, MegaDocument> {

        @Override
        protected MegaDocument doInBackground(List<String>... args) {
            List<String> ignoreHashes = args[0];

            // 20 is only the starting capacity.
            List<MegaDocument> imageList = new ArrayList<MegaDocument>(20);

            getAllImages(imageList, fileTree.getRoot());


            for(MegaDocument document : imageList){
                if(ignoreHashes.contains(document.getHash())){
                    continue;
                }

                // Any existing file, even an empty one, marks the document as done.
                File thumbFile = new File(getThumbFolder(ThumbnailService.this), document.getHash());
                if(thumbFile.exists()) {
                    continue;
                }

                if(document.getThumbInfo() != null){
                    return document;
                }

                // The cached download path is <cacheDir>/<hash>/<name>. It is used only when its
                // length equals the document size, so partial downloads are skipped.
                File localFile = new File(new File(getCacheDir(), document.getHash()),
                        document.getName());

                if(localFile.exists() && localFile.length() == document.getSize()){
                    document.setLocalFile(localFile);
                    return document;
                }

                // Entries come from addLocalFile and need the same full-length check.
                if(documentLocalFiles.containsKey(document.getHash())){
                    File newLocalFile = documentLocalFiles.get(document.getHash());

                    if(newLocalFile.exists() && newLocalFile.length() == document.getSize()){
                        log("getting via new local files!!! " + newLocalFile.getAbsolutePath());
                        document.setLocalFile(newLocalFile);
                        return document;
                    }
                }
            }
            // Null means nothing is left to do, which stops the service.
            return null;
        }

        @Override
        protected void onPostExecute(MegaDocument document) {
            if(document == null){
                cancelProcessing();
            }else{
                processDocument(document, 0);
            }
        }
    }

    /**
     * Pairs a document with the file ProcessTask decodes for it.
     */
    public static class ResizerParams
    {
        MegaDocument document;
        File file;
    }


}
