/*
 * Keeps photo JPEG files in an app-specific external directory, downloads missing ones over HTTP,
 * decodes them into bitmaps held in a memory cache, and reports progress to registered listeners.
 * A request first enters the load queue, which one loader thread serves by trying the memory cache
 * and then the file on disk. On a miss the request moves to the download queue, served by eight
 * download threads, and a finished download that still needs a bitmap goes back to the load queue.
 * Both queues, the request being loaded, the running downloads and the listener map are shared
 * under one lock object; idle threads wait on it, and each new queue entry is followed by
 * notifyAll. Requests count as equal by photo id and size alone, so a repeated request is merged
 * into the pending one and can raise its stage and priority. getPhotoBitmap answers at once with a
 * snapshot of where a request stands, and listeners get only the photo id, so they call
 * getPhotoBitmap again to read the new state.
 */
package com.midafen.midafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.midafen.shotvibelib.PhotoDownloadManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One instance, reached through getInstance, owns the photos and uploads directories and the nine
 * worker threads its constructor starts.
 */
public final class PhotoFilesManager implements PhotoDownloadManager {
    private static PhotoFilesManager sInstance = null;

    private static String PHOTOS_SUBDIR = "photos";
    private static String UPLOADS_SUBDIR = "uploads";

    /**
     * The first call builds the instance from the given Context, which creates the directories and
     * starts the threads. Later calls ignore the argument and return the same instance.
     */
    public static PhotoFilesManager getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new PhotoFilesManager(c);
        }
        return sInstance;
    }

    /**
     * Pause before retrying a download attempt that failed with an IOException.
     */
    private static int DOWNLOAD_RETRY_WAIT = 1000; // Milliseconds

    public static interface PhotoLoadListener {
        public void photoLoadUpdate(String photoId);
    }

    /**
     * Chosen once in the constructor from the screen size, and used as the size for every
     * non-thumbnail download queued through queuePhotoForDownload.
     */
    public PhotoSize DeviceDisplayPhotoSize;

    /**
     * Both directory paths end with "/", so a file name is appended directly, for example photos
     * dir + "abc" + "_thumb75.jpg".
     */
    private final String mPhotoFilesDir;
    private final String mUploadingFilesDir;

    /**
     * Guards the two queues, mCurrentlyLoading, mCurrentlyDownloading and mListenerCollection.
     * Worker threads wait on it when their queue is empty.
     */
    private final Object lock;

    /**
     * Holds decoded bitmaps, shared by getPhotoBitmap on caller threads and by the loader thread.
     */
    private final BitmapMemoryCache mBitmapMemoryCache;

    /**
     * The request the loader thread is handling, or null when it is idle. getPhotoBitmap may
     * replace it with an upgraded copy while the loader works, so the loader rereads it under lock
     * before acting on its stage or priority.
     */
    private PhotoRequest mCurrentlyLoading;

    /**
     * One entry per running download, so it never holds more than one entry per download thread.
     */
    private final List<CurrentlyDownloadingPhoto> mCurrentlyDownloading;

    /**
     * The head is served first; HIGH requests are put at the front and LOW ones at the back.
     */
    private final LinkedList<PhotoRequest> mLoadRequestQueue;
    private final LinkedList<PhotoRequest> mDownloadQueue;

    private final ListenerCollection mListenerCollection;

    private final Bitmap mLoadingBmp;

    private PhotoFilesManager(Context c) {
        // getExternalFilesDir returns null when external storage is not available, and the manager
        // cannot work without a place for files.
        File efd = c.getExternalFilesDir(null);
        if (efd == null) {
            throw new RuntimeException("Context.getExternalFilesDir returned null");
        }
        String externalFilesDir = efd.getAbsolutePath();

        // mkdirs below leaves existing directories in place, so a second start of the app finds
        // its old files.
        mPhotoFilesDir = externalFilesDir + "/" + PHOTOS_SUBDIR + "/";
        mUploadingFilesDir = externalFilesDir + "/" + UPLOADS_SUBDIR + "/";

        (new File(mPhotoFilesDir)).mkdirs();
        (new File(mUploadingFilesDir)).mkdirs();

        WindowManager windowManager = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int width;
        int height;
        // The longer side is taken as the width so that the landscape-shaped size table matches in
        // either orientation. For example, a portrait 720x1280 screen becomes 1280x720, which
        // picks r_hd.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        } else {
            width = displayMetrics.heightPixels;
            height = displayMetrics.widthPixels;
        }
        DeviceDisplayPhotoSize = GetAppropriatePhotoSize(width, height);
        Log.i("PhotoFilesManager", "Display Resolution " + String.valueOf(width) + "x" + String.valueOf(height));
        Log.i("PhotoFilesManager", "Display Photo Size: " + DeviceDisplayPhotoSize.getExtension());

        lock = new Object();

        // Android's LruCache counts entries by default, so this keeps up to 64 thumbnails and 3
        // larger photos.
        mBitmapMemoryCache = new BitmapMemoryCache(64, 3);

        mCurrentlyLoading = null;
        mCurrentlyDownloading = new ArrayList<CurrentlyDownloadingPhoto>();

        mLoadRequestQueue = new LinkedList<PhotoRequest>();

        mDownloadQueue = new LinkedList<PhotoRequest>();

        mListenerCollection = new ListenerCollection();

        // The pixel array is all zeros, which in ARGB_8888 gives a fully transparent 75x75 bitmap.
        mLoadingBmp = Bitmap.createBitmap(new int[75 * 75], 0, 75, 75, 75, Bitmap.Config.ARGB_8888);

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Background priority keeps decoding and downloads from competing with the UI
                // thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // Only this one thread serves the load queue, so at most one request is being
                    // loaded at a time, which is why mCurrentlyLoading is a single field.
                    processLoadRequestQueue();
                } catch (InterruptedException e) {
                    // Interruption ends this thread, and no other thread takes over the load
                    // queue.
                    e.printStackTrace();
                }
            }
        })).start();
        // Each download thread runs the same loop and takes the head of the shared download queue
        // under lock, so up to eight downloads run at once.
        int DOWNLOAD_NUM_THREADS = 8;
        for (int i = 0; i < DOWNLOAD_NUM_THREADS; i++) {
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    try {
                        processDownloadQueue();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            })).start();
        }
    }

    /**
     * The directory itself was created in the constructor; this only wraps its path.
     */
    public File getUploadsDir() {
        return new File(mUploadingFilesDir);
    }

    /**
     * The file gets the same name a download would produce, id plus full extension, for example
     * "abc" with Thumb75 becomes "abc_thumb75.jpg". A later load then finds it on disk and needs
     * no download.
     */
    public void moveFileIntoPhotosDir(String fileName, String photoId, PhotoSize photoSize) {
        File sourceFile = new File(fileName);

        String ext = photoSize.getFullExtension();
        sourceFile.renameTo(new File(getPhotoFilesDir() + photoId + ext));
    }

    @Override
    public void takePhotoThumbnailFile(String photoThumbnailId, String filePath) {
        // Adopts an existing local file as the thumbnail for the given id.
        moveFileIntoPhotosDir(filePath, photoThumbnailId, PhotoSize.Thumb75);
    }

    @Override
    public void queuePhotoForDownload(String photoId, String photoUrl, boolean thumbnail, boolean highPriority) {
        PhotoSize photoSize;
        if (thumbnail) {
            photoSize = PhotoSize.Thumb75;
        } else {
            photoSize = DeviceDisplayPhotoSize;
        }

        PhotoRequest.Priority priority;
        if (highPriority) {
            priority = PhotoRequest.Priority.HIGH;
        } else {
            priority = PhotoRequest.Priority.LOW;
        }

        // The URL must end in a four-character suffix such as ".jpg". PhotoRequest strips it and
        // the download adds the size's full extension.
        PhotoRequest req = new PhotoRequest(
                photoId,
                photoUrl,
                photoSize,
                PhotoRequest.NeededStage.ONLY_DOWNLOAD,
                priority);

        loadPhoto(req, null);
    }

    public static interface DeletionProgressListener {
        /**
         * Called once per listed file, synchronously on the thread that runs
         * deleteAllCachedPhotos.
         */
        void onDeletionProgress(int deletedCount, int totalCount);
    }

    /**
     * Only the files in the photos directory are removed, including any ".part" files. The memory
     * cache and the queues are left as they are, so bitmaps already decoded remain available from
     * getPhotoBitmap.
     */
    public void deleteAllCachedPhotos(DeletionProgressListener deletionProgressListener) {
        File dir = new File(mPhotoFilesDir);
        File[] files = dir.listFiles();
        int numFiles = files.length;
        for (int i = 0; i < numFiles; ++i) {
            files[i].delete();
            if (deletionProgressListener != null) {
                // The count goes up after each attempt, for example three files report (1,3),
                // (2,3) and (3,3).
                deletionProgressListener.onDeletionProgress(i + 1, numFiles);
            }
        }
    }

    /**
     * Scans the table from smallest to largest and returns the first size that covers both
     * dimensions, so it picks the smallest adequate size. For 1280x720 it skips thumb75, r_hvga
     * and r_wvga and returns r_hd. A display larger than every entry, such as 2560x1440, falls
     * through to Values[0], the largest size, r_fhd.
     */
    public static PhotoSize GetAppropriatePhotoSize(int displayWidth, int displayHeight)
    {
        for (int i = PhotoSize.Values.length-1; i >= 0; --i)
        {
            if (PhotoSize.Values[i].getWidth() >= displayWidth && PhotoSize.Values[i].getHeight() >= displayHeight){
                return PhotoSize.Values[i];
            }
        }

        return PhotoSize.Values[0];
    }

    public void loadPhoto(PhotoRequest photoRequest, PhotoLoadListener listener) {
        // Registering before the request is queued ensures an update published by a worker thread
        // right after queuing reaches this listener. The state that getPhotoBitmap returns is
        // dropped here; callers read it through their own getPhotoBitmap calls.
        if (listener != null) {
            synchronized (lock) {
                mListenerCollection.register(photoRequest, listener);
            }
        }

        getPhotoBitmap(photoRequest);
    }

    /**
     * Returns a result containing a Bitmap if the image is currently in the memory cache,
     * otherwise returns lowQualityBmp
     */
    public PhotoBitmap getPhotoBitmap(PhotoRequest photoRequest) {
        // Fails fast because every later step calls methods on the request.
        if (photoRequest == null) {
            throw new IllegalArgumentException("photoRequest cannot be null");
        }

        // A hit on the exact size answers LOADED at once and leaves the queues untouched.
        Bitmap cachedBmp = mBitmapMemoryCache.getBitmap(photoRequest.getPhotoId(), photoRequest.getPhotoSize());
        if (cachedBmp == null) {
            // Try to find a lowQuality version
            LowQualityBitmap lowQualityResult = mBitmapMemoryCache.getLowQualityBitmap(photoRequest.getPhotoId(), photoRequest.getPhotoSize());
            // Sizes are tried from the requested one downward, so this is the largest cached
            // version at or below it, or null.
            Bitmap lowQualityBmp = null;
            if (lowQualityResult != null) {
                lowQualityBmp = lowQualityResult.getBmp();
            }

            // The request is looked for in pipeline order: running downloads, the request being
            // loaded, the load queue, then the download queue. A match is upgraded in place so a
            // later LOAD_BITMAP or HIGH request is not lost, and the returned state says where it
            // was found.
            synchronized (lock) {
                for (CurrentlyDownloadingPhoto c : mCurrentlyDownloading) {
                    if (c.getPhotoRequest().equals(photoRequest)) {
                        // The download thread reads the upgraded request back when it finishes, so
                        // a stage raised to LOAD_BITMAP here still gets the file decoded
                        // afterwards.
                        c.upgradePhotoRequest(photoRequest);
                        return PhotoBitmap.createDownloading(c.getProgress(), lowQualityBmp);
                    }
                }

                if (photoRequest.equals(mCurrentlyLoading)) {
                    mCurrentlyLoading = mCurrentlyLoading.upgrade(photoRequest);
                    return PhotoBitmap.createLoading(lowQualityBmp);
                }

                // indexOf relies on PhotoRequest.equals, so an entry with another stage or
                // priority still matches. The entry is removed and reinserted: HIGH moves it to
                // the front, LOW puts it back at its old index. For example, in [A,B,C] a HIGH
                // request for B gives [B',A,C], and a LOW one gives [A,B',C].
                int loadRequestQueueIndex = mLoadRequestQueue.indexOf(photoRequest);
                if (loadRequestQueueIndex >= 0) {
                    PhotoRequest oldPhotoRequest = mLoadRequestQueue.get(loadRequestQueueIndex);
                    PhotoRequest upgradedPhotoRequest = oldPhotoRequest.upgrade(photoRequest);

                    mLoadRequestQueue.remove(loadRequestQueueIndex);
                    switch (photoRequest.getPriority()) {
                        case HIGH: mLoadRequestQueue.addFirst(upgradedPhotoRequest); break;
                        case LOW:  mLoadRequestQueue.add(loadRequestQueueIndex, upgradedPhotoRequest); break;
                    }

                    // The queue size is unchanged, so there is no new entry to wake a thread for.
                    return PhotoBitmap.createLoading(lowQualityBmp);
                }

                int downloadQueueIndex = mDownloadQueue.indexOf(photoRequest);
                if (downloadQueueIndex >= 0) {
                    PhotoRequest oldPhotoRequest = mDownloadQueue.get(downloadQueueIndex);
                    PhotoRequest upgradedPhotoRequest = oldPhotoRequest.upgrade(photoRequest);

                    mDownloadQueue.remove(downloadQueueIndex);
                    switch (photoRequest.getPriority()) {
                        case HIGH: mDownloadQueue.addFirst(upgradedPhotoRequest); break;
                        case LOW:  mDownloadQueue.add(downloadQueueIndex, upgradedPhotoRequest); break;
                    }

                    // Same merge as for the load queue, but the photo is still waiting for a
                    // download thread.
                    return PhotoBitmap.createQueuedForDownload(lowQualityBmp);
                }

                // New requests of either stage enter the load queue, so the loader can check the
                // memory cache and disk before any download.
                switch (photoRequest.getPriority()) {
                    case HIGH: mLoadRequestQueue.addFirst(photoRequest); break;
                    case LOW:  mLoadRequestQueue.addLast(photoRequest); break;
                }

                // Download threads share this monitor and also wake, but they recheck their own
                // queue and wait again.
                lock.notifyAll();

                return PhotoBitmap.createLoading(lowQualityBmp);
            }
        }

        return PhotoBitmap.createLoaded(cachedBmp);
    }

    public void unregisterPhotoLoadListener(PhotoLoadListener listener) {
        // The listener is removed from every request it was registered for.
        synchronized (lock) {
            mListenerCollection.unregister(listener);
        }
    }

    private void publishPhotoUpdate(PhotoRequest photoRequest) {
        // Listeners run on the worker thread while it holds lock, so a slow listener holds up
        // every thread that needs lock. Calls back into getPhotoBitmap or loadPhoto from a
        // listener re-enter the same monitor and do not block.
        synchronized (lock) {
            for (PhotoLoadListener listener : mListenerCollection.getListeners(photoRequest)) {
                listener.photoLoadUpdate(photoRequest.getPhotoId());
            }
        }
    }

    private void processLoadRequestQueue() throws InterruptedException {
        while (true) {
            PhotoRequest loadRequest;
            boolean onlyDownload;
            synchronized (lock) {
                // The loop guards against spurious wakeups and against notifyAll calls meant for
                // the download threads.
                while (mLoadRequestQueue.isEmpty()) {
                    lock.wait();
                }

                loadRequest = mLoadRequestQueue.removeFirst();

                // Set under the same lock as the removal, so getPhotoBitmap always finds the
                // request in one of the structures.
                mCurrentlyLoading = loadRequest;

                onlyDownload = (mCurrentlyLoading.getNeededStage() == PhotoRequest.NeededStage.ONLY_DOWNLOAD);
            }

            if (onlyDownload) {
                // The file check runs without lock, so it does not hold up other threads during
                // disk access.
                File file = new File(mPhotoFilesDir + loadRequest.getPhotoId() + loadRequest.getPhotoSize().getFullExtension());
                if (file.exists()) {
                    synchronized (lock) {
                        // The stage is checked again because getPhotoBitmap may have upgraded the
                        // request to LOAD_BITMAP during the file check. In that case the loop
                        // falls through and decodes the file; otherwise the request is already
                        // satisfied and is dropped.
                        if (mCurrentlyLoading.getNeededStage() == PhotoRequest.NeededStage.ONLY_DOWNLOAD) {
                            mCurrentlyLoading = null;
                            continue;
                        }
                    }
                }
            }

            // BitmapMemoryCache synchronizes itself, so no lock is needed here. loadLocalPhoto
            // gives null both for a missing file and for data that cannot be decoded, and both
            // cases lead to a download.
            Bitmap bmp = mBitmapMemoryCache.getBitmap(loadRequest.getPhotoId(), loadRequest.getPhotoSize());
            if (bmp == null) {
                bmp = loadLocalPhoto(loadRequest.getPhotoId(), loadRequest.getPhotoSize());

                if (bmp != null) {
                    // The bitmap is cached before the update is published, so a listener that
                    // calls getPhotoBitmap gets LOADED.
                    mBitmapMemoryCache.setBitmap(loadRequest.getPhotoId(), loadRequest.getPhotoSize(), bmp);
                }
            }

            if (bmp != null) {
                publishPhotoUpdate(loadRequest);

                synchronized (lock) {
                    mCurrentlyLoading = null;
                }
            } else {
                boolean queuedOnlyDownload;
                synchronized (lock) {
                    // The request is read from mCurrentlyLoading rather than loadRequest so that
                    // any upgrade made while loading carries over to the download queue.
                    switch (mCurrentlyLoading.getPriority()) {
                        case HIGH: mDownloadQueue.addFirst(mCurrentlyLoading); break;
                        case LOW:  mDownloadQueue.addLast(mCurrentlyLoading); break;
                    }

                    queuedOnlyDownload = (mCurrentlyLoading.getNeededStage() == PhotoRequest.NeededStage.ONLY_DOWNLOAD);

                    mCurrentlyLoading = null;

                    // Wakes the download threads for the new entry.
                    lock.notifyAll();
                }

                // While a LOAD_BITMAP request waits for its download, a smaller local version is
                // found, cached under its own size and announced. getPhotoBitmap then returns it
                // as the lower-quality bitmap.
                if (!queuedOnlyDownload) {
                    LowQualityBitmap lowQualityBmp = mBitmapMemoryCache.getLowQualityBitmap(loadRequest.getPhotoId(), loadRequest.getPhotoSize());
                    if (lowQualityBmp == null) {
                        lowQualityBmp = loadBestLocalPhoto(loadRequest.getPhotoId(), loadRequest.getPhotoSize());
                        if (lowQualityBmp != null) {
                            mBitmapMemoryCache.setBitmap(loadRequest.getPhotoId(), lowQualityBmp.getPhotoSize(), lowQualityBmp.getBmp());
                        }
                    }

                    if (lowQualityBmp != null) {
                        publishPhotoUpdate(loadRequest);
                    }
                }
            }
        }
    }

    /**
     * Each of the eight download threads runs this loop forever, one request at a time.
     */
    private void processDownloadQueue() throws InterruptedException {
        while (true) {
            PhotoRequest photoRequest;
            CurrentlyDownloadingPhoto currentlyDownloadingPhoto;
            synchronized (lock) {
                while (mDownloadQueue.isEmpty()) {
                    lock.wait();
                }

                photoRequest = mDownloadQueue.removeFirst();

                // Registered in the same locked step as the removal, so getPhotoBitmap never
                // misses a request between the queue and the running downloads.
                currentlyDownloadingPhoto = new CurrentlyDownloadingPhoto(photoRequest);

                mCurrentlyDownloading.add(currentlyDownloadingPhoto);
            }

            boolean succeeded = false;
            // An IOException leads to a retry after DOWNLOAD_RETRY_WAIT ms with no retry limit.
            // This thread serves no other request until the download succeeds, or the server
            // answers with an error status, which a retry would only get again.
            while (!succeeded) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    // For example, a URL that ends in "abc.jpg" becomes "abc" plus "_r_hd.jpg".
                    String ext = photoRequest.getPhotoSize().getFullExtension();
                    URL url = new URL(photoRequest.getPhotoUrlNoExtension() + ext);
                    Log.i("PhotoFilesManager", "Downloading: " + photoRequest.getPhotoUrlNoExtension() + ext);
                    URLConnection conn = url.openConnection();
                    conn.connect();
                    // The break leaves succeeded false, so the block below drops the request
                    // without queuing a load. Because getPhotoBitmap no longer finds it anywhere,
                    // a later call queues it afresh.
                    if (((HttpURLConnection) conn).getResponseCode() >= 400) {
                        break;
                    }

                    // -1 when the server sends no length.
                    int fileLength = conn.getContentLength();

                    input = new BufferedInputStream(conn.getInputStream());

                    File savingFile = new File(getPhotoFilesDir() + photoRequest.getPhotoId() + ext);
                    // Data goes to a ".part" file so a partly written photo is never found by
                    // loadLocalPhoto or the exists check. A retry opens a new FileOutputStream,
                    // which truncates the old part file.
                    File savingFilePart = new File(savingFile.getAbsolutePath() + ".part");
                    output = new FileOutputStream(savingFilePart);

                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;

                        output.write(data, 0, count);

                        // For example, 512 of 1024 bytes gives 100*512/1024 + 1 = 51. Progress
                        // starts at 1 in CurrentlyDownloadingPhoto, and stays there when the
                        // server gives no length.
                        if (fileLength > 0) {
                            // A complete file reaches 101, for example 1024 of 1024 gives 100 + 1.
                            currentlyDownloadingPhoto.setProgress((int)((100 * total) / fileLength) + 1);
                        }
                        // Listeners hear of every chunk and read the progress through
                        // getPhotoBitmap's DOWNLOADING state.
                        publishPhotoUpdate(photoRequest);
                    }

                    // The streams are closed before the rename so all data is written first.
                    // Closing them again in the finally block has no further effect.
                    output.flush();
                    output.close();
                    input.close();

                    // A failed rename becomes an IOException, so it takes the same wait-and-retry
                    // path as a network error.
                    if (!savingFilePart.renameTo(savingFile)) {
                        throw new IOException("Error renaming part file \"" + savingFilePart + "\" to destination file \"" + savingFile + "\"");
                    }

                    succeeded = true;
                } catch (IOException e) {
                    e.printStackTrace();

                    // An interrupt during this sleep leaves the method and ends the thread through
                    // the catch in its run method.
                    Thread.sleep(DOWNLOAD_RETRY_WAIT);
                } finally {
                    // Closed on every path, so a failed attempt leaks no stream or file handle
                    try {
                        if (output != null) {
                            output.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            synchronized (lock) {
                // Removed under lock before any requeue, so the request is never in two places at
                // once.
                mCurrentlyDownloading.remove(currentlyDownloadingPhoto);

                // The request is read back from currentlyDownloadingPhoto because getPhotoBitmap
                // may have upgraded it to LOAD_BITMAP during the download. Only then, and only once
                // downloaded, does the file go on to be decoded.
                if (succeeded && currentlyDownloadingPhoto.getPhotoRequest().getNeededStage() == PhotoRequest.NeededStage.LOAD_BITMAP) {
                    // The upgraded request's priority decides its place in the load queue, just as
                    // for new requests.
                    switch (currentlyDownloadingPhoto.getPhotoRequest().getPriority()) {
                        case HIGH: mLoadRequestQueue.addFirst(currentlyDownloadingPhoto.getPhotoRequest()); break;
                        case LOW:  mLoadRequestQueue.addLast(currentlyDownloadingPhoto.getPhotoRequest()); break;
                    }

                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Tries sizes from maxSize downward and returns the first file that decodes, with the size it
     * came from. For r_wvga it tries r_wvga, r_hvga, then thumb75.
     */
    private LowQualityBitmap loadBestLocalPhoto(String photoId, PhotoSize maxSize) {
        for (PhotoSize photoSize : PhotoSize.iteratePhotoSizes(maxSize)) {
            Bitmap bmp = loadLocalPhoto(photoId, photoSize);

            if (bmp != null) {
                return new LowQualityBitmap(bmp, photoSize);
            }
        }

        return null;
    }

    /**
     * The path ends with "/".
     */
    public String getPhotoFilesDir() {
        return mPhotoFilesDir;
    }

    /**
     * Returns null for a missing file. BitmapFactory.decodeStream also returns null for data it
     * cannot decode. Errors while closing are ignored because the bitmap is already decoded.
     */
    private Bitmap loadLocalPhoto(String photoId, PhotoSize photoSize) {
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(mPhotoFilesDir + photoId + photoSize.getFullExtension());
            return BitmapFactory.decodeStream(stream);
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) { }
            }
        }
    }

    /**
     * Not synchronized itself; every use in this class happens while holding lock.
     */
    private static class ListenerCollection {
        private final Map<PhotoRequest, ArrayList<PhotoLoadListener>> mListeners;

        ListenerCollection() {
            mListeners = new HashMap<PhotoRequest, ArrayList<PhotoLoadListener>>();
        }

        /**
         * Keyed by request equality, so one list serves each photo id and size whatever the stage
         * or priority. A listener already in the list is not added twice.
         */
        public void register(PhotoRequest photoRequest, PhotoLoadListener listener) {
            ArrayList<PhotoLoadListener> listenerList = mListeners.get(photoRequest);
            if (listenerList == null) {
                listenerList = new ArrayList<PhotoLoadListener>();
                listenerList.add(listener);
                mListeners.put(photoRequest, listenerList);
            } else {
                if (!listenerList.contains(listener)) {
                    listenerList.add(listener);
                }
            }
        }

        public void unregister(PhotoLoadListener listener) {
            // Goes through every entry, and removes empty lists through the iterator so the map
            // does not keep requests that no longer have listeners.
            Iterator<Map.Entry<PhotoRequest, ArrayList<PhotoLoadListener>>> iter = mListeners.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<PhotoRequest, ArrayList<PhotoLoadListener>> entry = iter.next();

                entry.getValue().remove(listener);
                if (entry.getValue().isEmpty()) {
                    iter.remove();
                }
            }
        }

        public Collection<PhotoLoadListener> getListeners(PhotoRequest photoRequest) {
            List<PhotoLoadListener> list = mListeners.get(photoRequest);

            if (list == null) {
                // An empty list lets publishPhotoUpdate loop without a null check.
                return Collections.emptyList();
            }

            // The live list, not a copy, so callers read it only while holding lock.
            return list;
        }
    }

    /**
     * Two LRU caches, for thumbnails and for larger sizes, plus a weak map from each bitmap to its
     * key. A bitmap evicted from an LRU cache but still referenced elsewhere can be found again
     * through the weak map until it is collected.
     */
    private static class BitmapMemoryCache {
        private final LruCache<String, Bitmap> mThumbsCache;
        private final LruCache<String, Bitmap> mPhotosCache;
        private final WeakHashMap<Bitmap, String> mBitmapWeakRefs;

        public BitmapMemoryCache(int thumbnailCacheSize, int photosCacheSize) {
            mThumbsCache = new LruCache<String, Bitmap>(thumbnailCacheSize);
            mPhotosCache = new LruCache<String, Bitmap>(photosCacheSize);
            mBitmapWeakRefs = new WeakHashMap<Bitmap, String>();
        }

        public Bitmap getBitmap(String photoId, PhotoSize photoSize) {
            // Keys look like "abc_r_hd". The thumbnail cache is keyed by the bare photo id, but
            // the weak map always uses this longer key.
            String key = photosCacheKey(photoId, photoSize);

            Bitmap bmp;

            if (photoSize == PhotoSize.Thumb75) {
                bmp = mThumbsCache.get(photoId);
                if (bmp != null) {
                    return bmp;
                }
            } else {
                bmp = mPhotosCache.get(key);
                if (bmp != null) {
                    return bmp;
                }
            }

            // WeakHashMap is not thread-safe, hence the lock on this. The scan is linear in the
            // number of live bitmaps. A hit is put back into the LRU cache through setBitmap,
            // which may evict another entry.
            synchronized (this) {
                for (Map.Entry<Bitmap, String> entry : mBitmapWeakRefs.entrySet()) {
                    if (entry.getValue().equals(key)) {
                        bmp = entry.getKey();
                        if (bmp != null) {
                            setBitmap(photoId, photoSize, bmp);

                            return bmp;
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Sizes are tried from maxSize downward, so this returns the largest cached size at or
         * below it, tagged with that size.
         */
        public LowQualityBitmap getLowQualityBitmap(String photoId, PhotoSize maxSize) {
            for (PhotoSize photoSize : PhotoSize.iteratePhotoSizes(maxSize)) {
                Bitmap bmp = getBitmap(photoId, photoSize);

                if (bmp != null) {
                    return new LowQualityBitmap(bmp, photoSize);
                }
            }

            return null;
        }

        public void setBitmap(String photoId, PhotoSize photoSize, Bitmap bmp) {
            String key = photosCacheKey(photoId, photoSize);

            // The weak map is guarded by the same monitor as in getBitmap. LruCache synchronizes
            // itself, so the put below needs no lock.
            synchronized (this) {
                mBitmapWeakRefs.put(bmp, key);
            }

            if (photoSize == PhotoSize.Thumb75) {
                mThumbsCache.put(photoId, bmp);
            } else {
                mPhotosCache.put(key, bmp);
            }
        }

        private String photosCacheKey(String photoId, PhotoSize photoSize) {
            return photoId + "_" + photoSize.getExtension();
        }
    }

    /**
     * Pairs a bitmap with the size it was decoded at, so it is cached under that size and not
     * under the requested one.
     */
    private static class LowQualityBitmap {
        private Bitmap mBmp;
        private PhotoSize mPhotoSize;

        public LowQualityBitmap(Bitmap bmp, PhotoSize photoSize) {
            if (bmp == null) {
                throw new IllegalArgumentException("bmp cannot be null");
            }

            if (photoSize == null) {
                throw new IllegalArgumentException("photoSize cannot be null");
            }

            mBmp = bmp;
            mPhotoSize = photoSize;
        }

        public Bitmap getBmp() {
            return mBmp;
        }

        public PhotoSize getPhotoSize() {
            return mPhotoSize;
        }
    }

    /**
     * Shared between one download thread and callers of getPhotoBitmap. The request is replaced
     * only under lock; progress is written without lock, hence volatile.
     */
    private static class CurrentlyDownloadingPhoto {
        private PhotoRequest mPhotoRequest;
        private volatile int mProgress;

        CurrentlyDownloadingPhoto(PhotoRequest photoRequest) {
            if (photoRequest == null) {
                throw new IllegalArgumentException("photoRequest cannot be null");
            }

            mPhotoRequest = photoRequest;

            // Starts at 1, and stays there if the server sends no content length.
            mProgress = 1;
        }

        public PhotoRequest getPhotoRequest() {
            return mPhotoRequest;
        }

        public int getProgress() {
            return mProgress;
        }

        public void setProgress(int progress) {
            mProgress = progress;
        }

        /**
         * Called under lock by getPhotoBitmap. Upgrading never lowers the stage or priority.
         */
        public void upgradePhotoRequest(PhotoRequest photoRequest) {
            mPhotoRequest = mPhotoRequest.upgrade(photoRequest);
        }
    }

    /**
     * A read-only snapshot of a request's state. The single bitmap field holds the full bitmap
     * when LOADED and otherwise an optional smaller version, which may be null. Each getter throws
     * unless the state matches.
     */
    public static final class PhotoBitmap {
        public static enum State {
            DOWNLOAD_ERROR,
            QUEUED_FOR_DOWNLOAD,
            DOWNLOADING,
            LOADING,
            LOADED
        }

        public static PhotoBitmap createDownloadError(Bitmap lowQualityBmp) {
            return new PhotoBitmap(PhotoBitmap.State.DOWNLOAD_ERROR, lowQualityBmp);
        }

        public static PhotoBitmap createQueuedForDownload(Bitmap lowQualityBmp) {
            return new PhotoBitmap(PhotoBitmap.State.QUEUED_FOR_DOWNLOAD, lowQualityBmp);
        }

        public static PhotoBitmap createDownloading(int downloadProgress, Bitmap lowQualityBmp) {
            return new PhotoBitmap(PhotoBitmap.State.DOWNLOADING, lowQualityBmp, downloadProgress);
        }

        public static PhotoBitmap createLoading(Bitmap lowQualityBmp) {
            return new PhotoBitmap(PhotoBitmap.State.LOADING, lowQualityBmp);
        }

        public static PhotoBitmap createLoaded(Bitmap bmp) {
            if (bmp == null) {
                throw new IllegalArgumentException("bmp cannot be null");
            }

            return new PhotoBitmap(PhotoBitmap.State.LOADED, bmp);
        }

        private final State mState;
        private final Bitmap mBmp;
        private final int mDownloadProgress;

        /**
         * Progress is 0 here, but getDownloadProgress throws outside DOWNLOADING anyway.
         */
        private PhotoBitmap(State state, Bitmap bmp) {
            mState = state;
            mBmp = bmp;
            mDownloadProgress = 0;
        }

        private PhotoBitmap(State state, Bitmap bmp, int downloadProgress) {
            mState = state;
            mBmp = bmp;
            mDownloadProgress = downloadProgress;
        }

        public State getState() {
            return mState;
        }

        public Bitmap getLowQualityBmp() {
            if (mState == State.LOADED) {
                throw new IllegalStateException("lowQualityBmp not available when state is LOADED");
            }

            return mBmp;
        }

        public Bitmap getBmp() {
            if (mState != State.LOADED) {
                throw new IllegalStateException("bmp available only when state is LOADED");
            }

            return mBmp;
        }

        public int getDownloadProgress() {
            if (mState != State.DOWNLOADING) {
                throw new IllegalStateException("downloadProgress available only when state is DOWNLOADING");
            }

            return mDownloadProgress;
        }
    }

    /**
     * Equality and hash use only the photo id and size, so the queues, the running downloads and
     * the listener map treat requests that differ only in stage or priority as the same photo.
     */
    public static class PhotoRequest {
        public static enum NeededStage {
            ONLY_DOWNLOAD,
            LOAD_BITMAP
        }

        public static enum Priority {
            HIGH,
            LOW
        }

        private final String mPhotoId;
        private final String mPhotoUrl;
        private final String mPhotoUrlNoExtension;
        private final PhotoSize mPhotoSize;
        private final NeededStage mNeededStage;
        private final Priority mPriority;

        public PhotoRequest(String photoId, String photoUrl, PhotoSize photoSize, NeededStage neededStage, Priority priority) {
            if (photoId == null) {
                throw new IllegalArgumentException("photoId cannot be null");
            }

            if (photoUrl == null) {
                throw new IllegalArgumentException("photoUrl cannot be null");
            }

            if (photoSize == null) {
                throw new IllegalArgumentException("photoSize cannot be null");
            }

            if (neededStage == null) {
                throw new IllegalArgumentException("neededStage cannot be null");
            }

            if (priority == null) {
                throw new IllegalArgumentException("priority cannot be null");
            }

            mPhotoId = photoId;
            mPhotoUrl = photoUrl;
            // Drops the last four characters, for example "abc.jpg" becomes "abc". A URL shorter
            // than four characters makes substring throw.
            mPhotoUrlNoExtension = photoUrl.substring(0, photoUrl.length() - 4);
            mPhotoSize = photoSize;
            mNeededStage = neededStage;
            mPriority = priority;
        }

        public String getPhotoId() {
            return mPhotoId;
        }

        public String getPhotoUrl() {
            return mPhotoUrl;
        }

        public String getPhotoUrlNoExtension() { return mPhotoUrlNoExtension; }

        public PhotoSize getPhotoSize() {
            return mPhotoSize;
        }

        public NeededStage getNeededStage() {
            return mNeededStage;
        }

        public Priority getPriority() {
            return mPriority;
        }

        public PhotoRequest upgrade(PhotoRequest newRequest) {
            // The result keeps this request's id, URL and size and takes the higher stage and
            // priority of the two; the new request's URL is ignored. For example,
            // ONLY_DOWNLOAD/HIGH upgraded with LOAD_BITMAP/LOW gives LOAD_BITMAP/HIGH. When both
            // already match, this same object is returned.
            PhotoRequest request = this;

            if ((mNeededStage != newRequest.mNeededStage) || (mPriority != newRequest.mPriority)) {
                NeededStage highestNeededStage = mNeededStage;
                if (newRequest.mNeededStage == NeededStage.LOAD_BITMAP) {
                    highestNeededStage = NeededStage.LOAD_BITMAP;
                }

                Priority highestPriority = mPriority;
                if (newRequest.mPriority == Priority.HIGH) {
                    highestPriority = Priority.HIGH;
                }

                request = new PhotoRequest(mPhotoId, mPhotoUrl, mPhotoSize, highestNeededStage, highestPriority);
            }

            return request;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Uses the same two fields as equals. PhotoSize keeps the default identity hash, which
            // works because each size exists as one instance.
            result = prime * result + mPhotoId.hashCode();
            result = prime * result + mPhotoSize.hashCode();

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (!(obj instanceof PhotoRequest)) {
                return false;
            }

            PhotoRequest other = (PhotoRequest)obj;
            if (!mPhotoId.equals(other.mPhotoId)) {
                return false;
            }

            // Reference comparison works because PhotoSize's constructor is private and only the
            // static table creates instances.
            if (mPhotoSize != other.mPhotoSize) {
                return false;
            }

            return true;
        }
    }

    public static final class PhotoSize {
        public static PhotoSize Thumb75 = new PhotoSize("thumb75", 75, 75);
        /**
         * Ordered from largest to smallest, which GetAppropriatePhotoSize and iteratePhotoSizes
         * both rely on.
         */
        private static PhotoSize[] Values =
        {
                new PhotoSize("r_fhd", 1920, 1080),
                new PhotoSize("r_hd", 1280, 720),
                new PhotoSize("r_wvga", 800, 480),
                new PhotoSize("r_hvga", 480, 320),
                Thumb75
        };

        private final String mExtension;
        private final int mWidth;
        private final int mHeight;

        private PhotoSize(String extension, int width, int height) {
            mExtension = extension;
            mWidth = width;
            mHeight = height;
        }

        /**
         * Returns a string identifying this PhotoSize, for use in downloading
         * the photo file from the url. Possible values for this string are
         * "thumb75", "r_hvga", "r_wvga", "r_hd", "r_fhd"
         */
        public String getExtension() {
            return mExtension;
        }

        public String getFullExtension() {
            // For example "_r_hd.jpg"; it serves both as the file name suffix and as the URL
            // suffix.
            return "_" + getExtension() + ".jpg";
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /**
         * Returns maxSize and all the PhotoSizes with smaller dimensions than it.
         * Sizes with larger dimensions are returned first.
         * For example, starting from the "r_wvga" size you will get 3 iterations:
         * "r_wvga", then "r_hvga", then "thumb75".
         */
        public static Iterable<PhotoSize> iteratePhotoSizes(PhotoSize maxSize) {
            if (maxSize == null) {
                throw new IllegalArgumentException("maxSize cannot be null");
            }

            List<PhotoSize> sizes = Arrays.asList(PhotoSize.Values);
            // The sublist starts at maxSize and runs to thumb75. It is a view of the static array,
            // so callers only iterate it.
            return sizes.subList(sizes.indexOf(maxSize), sizes.size());
        }
    }
}
