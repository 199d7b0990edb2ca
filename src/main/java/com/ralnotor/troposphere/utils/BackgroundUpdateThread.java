/*
 * Runs a periodic content updater: it reads a list of version descriptors and finds, for each
 * database, a chain of changesets from the local version to the current one. It downloads the
 * changeset files in parallel, then applies their BSON records to the web cache inside one
 * transaction, telling the registered handlers as it goes. scheduleUpdate creates the single
 * instance, binds it to NotificationCenter and starts it. The run loop then sleeps until the
 * stored next_update time or until a notification handler wakes the sync monitor. The shared extra
 * map carries the payload of every progress notification. mTotalUpdateLenght, set before each
 * database is applied, is the denominator for both download and processing percentages, and the
 * volatile cancelled flag is polled by the run, download and processing loops.
 */
package com.ralnotor.troposphere.utils;

import android.content.SharedPreferences;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.controllers.BackgroundUpdateController;
import com.ralnotor.troposphere.interfaces.BackgroundUpdateHandler;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.bson.BSONParser;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

public class BackgroundUpdateThread extends Thread {
    /**
     * Counts the bytes this stream hands back to its caller. In processUpdate that count measures
     * how far into a changeset file the parser has read.
     */
    private class UpdateInputStream extends BufferedInputStream {
        private int bytesRead = 0;

        int getBytesRead() {
            return bytesRead;
        }

        UpdateInputStream(InputStream in) {
            super(in);
        }

        /**
         * The count grows only when a byte is returned, not at end of stream (-1); the lock keeps
         * the read and the increment together.
         */
        public int read() throws IOException {
            synchronized (this) {
                int oneByte = super.read();
                if (oneByte != -1)
                    ++bytesRead;
                return oneByte;
            }
        }

        /**
         * Delegates to the counting overload so that whole-array reads are counted too.
         */
        public int read(byte[] buffer)
                throws IOException {
            return read(buffer, 0, buffer.length);
        }

        public int read(byte[] buffer, int offset, int length)
                throws IOException{
            synchronized(this) {
                int count = super.read(buffer, offset, length) ;
                // End of stream (-1) adds nothing, so the count stays equal to the real number of
                // bytes delivered.
                if (count != -1)
                    bytesRead += count;
                return count;
            }
        }
    }

    /**
     * Shared by every download thread of one startDownloading call: it sums the bytes written and
     * keeps the last IOException any thread reported.
     */
    private class DownloadHolder {
        int downloaded;
        int progress = 0;
        IOException error;

        private final Object sync = new Object();

        DownloadHolder() {
            // Removes the processed key so download notifications don't carry stale processing
            // progress, then posts an initial zero-progress notification; it reads
            // mTotalUpdateLenght, so it must be built after that field is set.
            extra.remove("processed");
            extra.put("size", mTotalUpdateLenght);
            extra.put("downloaded", 0);
            NotificationCenter.postNotification("background_update.download", extra);
        }

        void dataDownloaded(int delta) {
            // Download threads call this concurrently, so the sum and the last posted percentage
            // are guarded. Example: a total of 2,000,000 with 500,000 downloaded gives 25, and
            // this is posted only if it differs from the previous percentage. With a total of 0,
            // nothing is posted and no division happens.
            synchronized (sync) {
                downloaded += delta;
                extra.put("downloaded", downloaded);
                if (mTotalUpdateLenght > 0) {
                    int percent = (int) (downloaded * 100.0F / mTotalUpdateLenght);
                    if (percent != progress) {
                        progress = percent;
                        NotificationCenter.postNotification("background_update.download", extra);
                    }
                }
            }
        }
    }

    /**
     * Single instance; onExit clears it, so the next scheduleUpdate builds and starts a new
     * thread.
     */
    private static BackgroundUpdateThread instance;

    private static final String TAG = "bg_thread";

    /**
     * Sum of the size fields of the changesets in the current update path.
     */
    private int mTotalUpdateLenght;
    /**
     * Last processing percentage posted, so the same percentage is not posted twice.
     */
    private int mUpdateProgress;

    /**
     * Volatile because notification callbacks set it on other threads while the run loop, download
     * threads and processing loop read it.
     */
    private volatile boolean cancelled;
    /**
     * Key resolved through Config.getArray to the descriptor list; each entry is a URL string or a
     * gated JSONObject with url and criteria.
     */
    private String versionUrls;
    private String baseUrl;
    /**
     * Milliseconds, since it is added to System.currentTimeMillis() to schedule the next check.
     */
    private int interval;
    /**
     * Checks run only while this is true; the app lifecycle notifications toggle it.
     */
    private boolean foreground = true;
    /**
     * Monitor the run loop waits on and that the notification handlers notify to wake it early.
     */
    private final Object sync = new Object();
    /**
     * One map reused as the payload of the download and process notifications; keys are added and
     * removed to shape each payload, and the download threads write to it concurrently.
     */
    private final ConcurrentHashMap<String, Object> extra = new ConcurrentHashMap<String, Object>(2);

    private static final String PREFERENCE_NAME = "update.preferences";

    private BackgroundUpdateController controller;

    private BackgroundUpdateThread() {
        // A non-daemon thread at low priority; run lowers it further to the platform's lowest
        // thread priority.
        super("bg_update");
        setDaemon(false);
        setPriority(MIN_PRIORITY + 1);
    }

    private void applyUpdate(ArrayList<String> updatePath,
                             JSONObject changesets, String versionUrl, int currentVersion,
                             String dbName)
            throws IOException, InterruptedException
    {
        // Every file is downloaded before anything is applied, so a download failure throws here
        // with the cache untouched.
        startDownloading(updatePath, changesets, versionUrl);

        int number = updatePath.size();
        TreeSet<String> updatedURLs = new TreeSet<String>();
        // is_full_changeset is true when the path starts at changeset "0", which is what the
        // full-update fallback in checkForUpdate produces; get(0) is safe because findUpdatePath
        // never returns an empty list.
        JSONObject notificationInfo = new JSONObject(new Object[]{"is_full_changeset", updatePath.get(0).equals("0"), "db_name", dbName});

        notifyUpdateStarted(notificationInfo);
        WebCache.getInstance().getHelper().startTransaction();
        boolean success = false;

        // Bytes consumed from earlier files, carried into each processUpdate call so the
        // processing percentage keeps rising across files.
        int processed = 0;
        try {
            for (int i = number - 1; i >= 0; i--) {  // Newest changeset first; later copies of a URL are skipped.
                String changesetName = updatePath.get(i);
                JSONObject jsonChangeset = changesets.getJSONObject(changesetName);
                // Entries without a url are skipped, the same way startDownloading skips them, so
                // only downloaded files are opened.
                String changesetUrl = Utils.realUrl(jsonChangeset.optString("url", null), versionUrl);
                if (changesetUrl == null)
                    continue;
                processed = processUpdate(changesetUrl, currentVersion, dbName, updatedURLs, processed);
            }
            success = notifyUpdateEnded(!cancelled);
            // Commits only when the run was not cancelled and every handler's end() returned true;
            // any other outcome rolls back the whole database update and fails it for the caller.
            WebCache.getInstance().getHelper().finishTransaction(!cancelled && success);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the handlers are told the run failed, the transaction is rolled back,
            // and the exception is rethrown so checkForUpdate records an error.
            notifyUpdateEnded(false);
            WebCache.getInstance().getHelper().finishTransaction(false);
            throw e;
        }
        if (cancelled || !success)
            throw new IOException("Update rolled back");
    }

    /**
     * Plain string entries are ungated and always pass; object entries pass only when Environment
     * reports their criteria met; any other type fails.
     */
    private static boolean checkCriteria(Object value)
    {
        if (value instanceof String)
            return true;
         else
        if (value instanceof JSONObject)
        {
            JSONObject criteria = ((JSONObject) value).getJSONObject("criteria");
            return Environment.env.criteriaMet(criteria);
        }
        return false;
    }

    private boolean checkForUpdate() {

        // Flags gathered over all descriptors and used after the loop to choose which
        // notifications and persisted values to write.
        boolean gatedCheck        = false;
        boolean gatedComplete     = false;
        boolean blockingCriteria  = false;
        boolean contentUpdated    = false;
        boolean updateFound       = false;
        String errorMessage       = null;
        int errorCode             = 0;

        int currentVersion;
        JSONObject changesets;
        String name;

        // Incremented before any skip, so it always equals the entry's position in the list; it is
        // sent to listeners as database_index.
        int databaseIndex = -1;

        ArrayList<?> versions = Config.getArray(versionUrls);
        if(versions == null)
            return false;

        for (Object updateObject : versions)
        {
            databaseIndex++;
            String versionUrl = getUpdateUrl(updateObject);

            // A URL that cannot be resolved against baseUrl skips the entry.
            versionUrl = Utils.realUrl(versionUrl, baseUrl);

            if (versionUrl == null)
                continue;

            CacheResponse cacheResponse = WebCache.getInstance().get(versionUrl);
            if (cacheResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
                JSONObject update = cacheResponse.getJSONResources();

                // A missing JSON body or a missing current_version deletes the cached response so
                // the next check fetches it again.
                if (update == null) {
                    WebCache.getInstance().delete(versionUrl);
                    continue;
                }

                name = (String) update.get("name");
                int version = WebCache.getInstance().getVersionOfDatabase(name);

                currentVersion = update.optInt("current_version", -1);
                if (currentVersion == -1) {
                    WebCache.getInstance().delete(versionUrl);
                    continue;
                }
                // The local database already matches, so there is nothing to apply.
                if (version == currentVersion)
                    continue;

                changesets = update.getJSONObject("changesets");
                // An incremental chain from the local version is tried first; if it is broken, the
                // full chain from changeset 0 is used. If both fail, the entry is skipped and sets
                // no flags.
                ArrayList<String> updatePath = findUpdatePath(version, currentVersion, changesets);
                if (updatePath == null)
                    updatePath = findUpdatePath(0, currentVersion, changesets); // get full update
                if (updatePath != null) {

                    /* any gated database has an update */
                    gatedCheck |= updateObject instanceof JSONObject;

                    if( !checkCriteria(updateObject) ) {
                        if (Utils.isLoggingEnabled())
                            TropoLogger.e(TAG, "blocking criteria %s", updateObject);

                        // A blocked update counts as found but with an error, so
                        // first_update_process_complete is not written and the post-fail URL is
                        // opened after the loop.
                        blockingCriteria = true;

                        String alert = Config.getString(controller.getAddress("blocked_update_template"));
                        alert = controller.renderTemplate(alert, null);
                        NotificationCenter.postNotification("basement_menu.display_message",
                                "rich_text", alert);
                        errorMessage = "Blocked by gating";
                        updateFound = true;
                        continue;
                    }

                    // Posted before each attempt until some database has been applied
                    // successfully.
                    if( !contentUpdated )
                        NotificationCenter.postNotification("content_update.start");

                    try {
                        extra.put("database_index", databaseIndex);
                        extra.put("databases_number", versions.size());

                        // Must be set before applyUpdate, because DownloadHolder and
                        // postUpdateProgress divide by it.
                        mTotalUpdateLenght = getTotalSize(updatePath, changesets);

                        applyUpdate(updatePath, changesets, versionUrl, currentVersion, name);
                        // Downloaded files are cleared only after success. After a failure they
                        // remain, and downloadFile can then skip an unchanged file using its
                        // stored etag.
                        deleteChangesets();
                        contentUpdated = true;

                        /* a gated database was updated */
                        gatedComplete |= updateObject instanceof JSONObject;
                    } catch(OutOfMemoryError e) {
                        // Out-of-memory is caught on its own path and a collection is requested
                        // before moving on to the next entry.
                        TropoLogger.d(TAG, "Out of memory, update failed.");
                        System.gc();
                        errorMessage = "Out of memory";
                    } catch (Throwable e) {
                        TropoLogger.e(TAG, e, "Update failed");
                        errorMessage = "Unknown error";
                        // Error code 1 marks a connectivity problem for the
                        // background_update.error listeners; other failures keep 0.
                        if (!Utils.isInternetAvailable())
                            errorCode = 1;
                    }
                    updateFound = true;
                }
            } else {
                // Not Modified means the cached version JSON is unchanged, so the entry is
                // skipped.
                if (cacheResponse.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
                    continue;

                // Status 450 from WebCache is reported as a connection error with code 1; every
                // other status except 200 and 304 counts as a server error.
                if( cacheResponse.getStatusCode() != 450 ) {
                    errorMessage = "Server Error";
                } else {
                    errorMessage = "Connection Error";
                    errorCode = 1;
                }
            }
        }

        /**
         * save last check date.
         */
        long timestamp = System.currentTimeMillis() / 1000;
        // The check time is stored in seconds and written even when errors occurred;
        // updateNextCheckTime multiplies it by 1000.
        JSONObject dbUpdates = Utils.createDictFromPath("background_update.last_check_date", timestamp);
        Environment.env.persist(dbUpdates.toString());
        if (Utils.isLoggingEnabled()) {
            TropoLogger.d(TAG, "flags: error: %s, blocked: %b, found %b, gatedComplete: %b, updated: %b", errorMessage,
                    blockingCriteria, updateFound, gatedComplete, contentUpdated);
        }

        /**
         *  if there is no error then do normal flow.
         */
        boolean result = false;
        // errorMessage keeps only the last error, and any error on any entry takes the fail path,
        // even if other databases were updated.
        if (errorMessage == null) { // check for error flag
            // Read before the flag is written below, so a run that first completes the process
            // cannot return true in the same run.
            boolean complete = Environment.env.search("persist.background_update.first_update_process_complete", false);
            if (complete && gatedCheck) { // check for updates available
                JSONObject updateObjects = new JSONObject("background_update", new JSONObject("update_available", true));
                Environment.env.persist(updateObjects.toString());
                result = true;
            }

            /* mark the first update process complete if nothing was found or a gated update succeeded */
            if (!updateFound || gatedComplete) {
                // Written when nothing needed updating or when a gated database was applied.
                JSONObject data = new JSONObject("background_update", new JSONObject("first_update_process_complete", true));
                Environment.env.persist(data.toString());
            }

            if (contentUpdated) {
                /**
                 * save last update date.
                 */
                dbUpdates = Utils.createDictFromPath("background_update.last_update_date", timestamp);
                Environment.env.persist(dbUpdates.toString());

                NotificationCenter.postNotification("content_update.success");
                NotificationCenter.postNotification("background_update.success");
            }
        } else {
            // The fail path posts the reason, then postError posts a failed processing state and
            // the error code.
            NotificationCenter.postNotification("content_update.fail", "reason", errorMessage);
            postError(errorCode);
        }

        // Exceptions from the post-fail jump are swallowed so the update thread keeps running.
        if(blockingCriteria && controller != null) {
            NotificationCenter.postNotification("background_update.blocked");
            try {
                controller.jumpToPostFailUrl();
            } catch (Exception e) {

            }
        }

        return result;
    }

    private static void deleteChangesets() {
        // Deletes every file in the changesets directory, including leftover .temp files.
        final File changesetsDir = new File(Utils.getChangesetsDir());
        if (changesetsDir.exists()) {
            final File[] changesets = changesetsDir.listFiles();
            for (File changeset : changesets) {
                changeset.delete();
            }
        }
    }

    private void downloadFile(String relativePath, String versionUrl, DownloadHolder downloadHolder) throws IOException {
        String url = relativePath;

        String filename = getFileName(url);

        File changesetFile = new File(Utils.getChangesetsDir() + filename);

        // A conditional request is made only when the file is already on disk and the stored url
        // matches this one; just one url/etag pair is kept.
        String etag = null;
        if (changesetFile.exists())
        {
            SharedPreferences prefs = controller.prefs();
            String lastUrl = prefs.getString("url", null);
            if (lastUrl != null && lastUrl.equals(url))
                etag = prefs.getString("etag", null);
        }

        // The relative path is the stored key, but the request goes to the path resolved against
        // the version URL.
        HttpURLConnection connection = WebCache.openConnection(new URL(Utils.realUrl(url, versionUrl)));
        // A read that stalls for 5 seconds throws, and the download thread records that as the
        // holder's error.
        connection.setReadTimeout(5000);
        connection.setUseCaches(false);
        // Because gzip is requested by hand, the body is decompressed below whenever the response
        // declares gzip encoding.
        connection.addRequestProperty("Accept-Encoding", "gzip");
        if (etag != null)
        {
            connection.addRequestProperty("if-none-match", etag);
            // The server confirms the file on disk is current, so it is kept and nothing is
            // written.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
            {
                connection.disconnect();
                return;
            }
        }

        changesetFile.delete();
        new File(Utils.getChangesetsDir()).mkdirs();

        InputStream is = connection.getInputStream();
        UpdateInputStream updateInputStream = new UpdateInputStream(is);
        String contentEncoding = connection.getContentEncoding();
        // The counter sits beneath the gzip layer, but progress is driven by the decompressed byte
        // counts read from inputStream.
        InputStream inputStream = contentEncoding != null && contentEncoding.equals("gzip") ?
                new GZIPInputStream(updateInputStream) : updateInputStream;

        int size;
        byte buffer[] = new byte[256000];
        // Data goes to a .temp file first, so a partial download never appears under the name
        // processUpdate opens.
        File tmpChangesetFile = new File(Utils.getChangesetsDir() + filename + ".temp");
        OutputStream os = new FileOutputStream(tmpChangesetFile);
        try {
            while (true) {
                // On cancellation it returns without the rename, leaving the final file absent;
                // the finally block still closes both streams.
                if (cancelled)
                    return;
                if ((size = inputStream.read(buffer, 0, buffer.length)) < 0)
                    break;
                os.write(buffer, 0, size);
                // Reports decompressed bytes, which are compared against the changeset size
                // fields.
                downloadHolder.dataDownloaded(size);
            }
        } finally {
            try {
                os.close();
                updateInputStream.close();

            } catch (Exception ignored) {}
        }

        extra.remove("downloaded");

        // Publishes the complete file under the name getUpdateFile later resolves for the same
        // url.
        tmpChangesetFile.renameTo(changesetFile);

        String etagHeader = connection.getHeaderField("etag");
        if (etagHeader != null)
        {
            // The etag is stored together with the unresolved path, which is the key checked at
            // the start of the next download.
            controller.prefs().edit().putString("url", url).putString("etag", etagHeader).apply();
        }

        connection.disconnect();
    }

    private void startDownloading(ArrayList<String> updatePath,
                                  JSONObject changesets, final String versionUrl)
            throws InterruptedException, IOException
    {
        int number = 0;
        // Starts at zero permits; each download thread releases one in its finally block, so
        // failures are counted too.
        final Semaphore semaphore = new Semaphore(0);

        final DownloadHolder downloadHolder = new DownloadHolder();

        for (String changesetName : updatePath)
        {
            JSONObject jsonChangeset = changesets.getJSONObject(changesetName);
            final String changesetUrl = jsonChangeset.optString("url", null);
            if (changesetUrl == null)
                continue;
            Thread thread = new Thread()
            {
                public void run()
                {
                    try
                    {
                        downloadFile(changesetUrl,versionUrl,downloadHolder);
                    }
                    catch (IOException e)
                    {
                        downloadHolder.error = e;
                    }
                    finally
                    {
                        semaphore.release();
                    }
                }
            };
            thread.start();
            number++;
        }
        // Blocks until every started thread has finished, and returns at once when no changeset
        // had a url.
        semaphore.acquire(number);

        // Any single failed download fails the whole update; if several fail, only the last error
        // written survives.
        if (downloadHolder.error != null)
            throw downloadHolder.error;

        // A final notification reports the download as complete at the full total, whatever the
        // byte counts were.
        extra.put("downloaded", mTotalUpdateLenght);
        NotificationCenter.postNotification("background_update.download",extra);
        extra.remove("downloaded");
    }

    /**
     * @return changesets names list if changesets correct. Last changeset - last change.
     */
    private ArrayList<String> findUpdatePath(int oldVersion, int newVersion, JSONObject changesets) {
        // Each changeset is named after the version it starts from, and its version field gives
        // the next one. Example: old 3, new 7 and changesets {"3":{version 5},"5":{version 7}}
        // give ["3","5"]. A missing link returns null.
        int current = oldVersion;
        ArrayList<String> updatePath = new ArrayList<String>();

        while (true) {
            String changesetName = Integer.toString(current);

            JSONObject changeset = changesets.optJSONObject(changesetName);
            if (changeset == null)
                return null;
            updatePath.add(changesetName);
            current = changeset.getInt("version");
            if (current == newVersion)
                break;
        }

        if (updatePath.isEmpty())
            return null;

        return updatePath;
    }

    private ArrayList<BackgroundUpdateHandler> getBackgroundUpdateHandlers() {
        // Needs the controller set by scheduleUpdate.
        return controller.manager.getBackgroundUpdateHandlers();
    }

    private String getFileName(String url)
    {
        // Keeps the text after the last slash, so "data/cs/12.bson" becomes "12.bson"; a path
        // without a slash is returned unchanged.
        int nameIndex = url.lastIndexOf('/');
        if (nameIndex > 0)
            url = url.substring(nameIndex + 1);
        return url;
    }

    private long getNextUpdate() {
        // Milliseconds since the epoch; 0 when never saved, which makes the run loop check at
        // once.
        SharedPreferences prefs  = controller.prefs(PREFERENCE_NAME);
        return prefs.getLong("next_update", 0);
    }

    private int getTotalSize(ArrayList<String> updatePath, JSONObject changesets)
    {
        int result = 0;
        for (String changesetName : updatePath)
        {
            JSONObject jsonChangeset = changesets.getJSONObject(changesetName);
            // A missing size counts as 0; a total of 0 turns off the progress percentages.
            result += jsonChangeset.optInt("size",0);
        }
        return result;
    }

    private File getUpdateFile(String url)
    {
        String name = getFileName(url);
        return new File(Utils.getChangesetsDir(), name);
    }

    private static String getUpdateUrl(Object updateObject) {
        // String entries are the URL itself, gated objects carry it under url, and anything else
        // yields null, which the callers skip.
        if (updateObject instanceof String) {
            return (String) updateObject;
        } else if (updateObject instanceof JSONObject) {
            return ((JSONObject) updateObject).getString("url");
        } else {
            return null;
        }
    }

    private void notifyRecordUpdated(BSONParser.BSON record)
    {
        for (BackgroundUpdateHandler bgHandler : getBackgroundUpdateHandlers()) {
            bgHandler.handleRecord(record);
        }
    }

    private boolean notifyUpdateEnded(boolean success)
    {
        boolean finalSuccess = true;
        for (BackgroundUpdateHandler bgHandler : getBackgroundUpdateHandlers())
        {
            // The non-short-circuit &= still calls end() on every handler after one returns false;
            // the result is true only if all return true, and true when there are no handlers.
            finalSuccess &= bgHandler.end(success);
        }
        return finalSuccess;
    }

    private void notifyUpdateStarted(JSONObject version)
    {
        for (BackgroundUpdateHandler bgHandler : getBackgroundUpdateHandlers())
            bgHandler.start(version);
    }

    private void postError(int code) {
        // Size 1 with processed -1 is the payload posted on the process channel to signal failure
        // before the error code is posted.
        extra.put("size",1);
        extra.put("processed",-1);
        NotificationCenter.postNotification("background_update.process",extra);
        NotificationCenter.postNotification("background_update.error", "code", code);
    }

    private void postUpdateProgress(int processed) {
        if (mTotalUpdateLenght == 0)
            return; // Just in case to avoid division by 0
        // Example: a total of 1,000,000 and 250,000 processed gives 25; it is posted only when it
        // differs from the last percentage.
        int updateProgress = (int) ((float)processed * 100 / mTotalUpdateLenght );
        if( updateProgress != mUpdateProgress ) {
            mUpdateProgress = updateProgress;
            extra.put("processed", processed);
            NotificationCenter.postNotification("background_update.process", extra);
        }
    }

    private int processUpdate(String url, int currentVersion,
                              String name, TreeSet<String> updatedURLs,int processed)
            throws IOException
    {
        UpdateInputStream bsonStream = null;
        try {
            // Opens the file downloadFile saved for this url and parses its BSON records one at a
            // time.
            File file = getUpdateFile(url);
            bsonStream = new UpdateInputStream(new FileInputStream(file));
            BSONParser bsonParser = new BSONParser(bsonStream);
            WebCache cache = WebCache.getInstance();
            // Record URLs are resolved against ".." relative to the changeset URL.
            String baseUrl = Utils.realUrl("..", url);
            while (true) {
                // Returning on cancellation leaves the version unset; applyUpdate then rolls back
                // the transaction.
                if (cancelled)
                    return processed;
                BSONParser.BSON record = bsonParser.getBSON();
                if (record == null) {
                    // After the last record the database version is recorded inside the open
                    // transaction, the file is removed, and this file's byte count is added.
                    cache.setVersion(name,currentVersion);
                    file.delete();
                    return processed + bsonStream.getBytesRead();
                }
                record.url = Utils.realUrl(record.url, baseUrl);
                // The set is shared across files processed newest-first, so only the newest record
                // for a URL is applied and older duplicates are skipped.
                if (updatedURLs.add(record.url))
                {
                    cache.updateWithBSON(record);
                    notifyRecordUpdated(record);
                }
                postUpdateProgress(processed + bsonStream.getBytesRead());
            }
        } finally {
            try {
                if (bsonStream != null)
                    bsonStream.close();
            } catch (Exception ignored) {

            }
        }
    }

    private void saveNextUpdate(long nextUpdate) {
        controller.prefs(PREFERENCE_NAME).edit().putLong("next_update",nextUpdate).apply();
    }

    public static BackgroundUpdateThread scheduleUpdate(int interval, String versionUrls, String baseUrl, BackgroundUpdateController controller) {
        // Only the first call creates and starts the thread, and every call replaces the settings.
        // The fields are assigned after start, and run reads them only after its initial delay.
        if (BackgroundUpdateThread.instance == null) {
            instance = new BackgroundUpdateThread();
            NotificationCenter.bind(instance);
            instance.start();
        }
        instance.versionUrls = versionUrls;
        instance.baseUrl = baseUrl;
        instance.interval = interval;
        instance.controller = controller;
        return instance;
    }

    private boolean updateNextCheckTime()
    {
        // The last check is stored in seconds. Example: 1000 s with an interval of 60000 gives
        // 1,060,000 ms, which is saved as next_update and compared with now.
        int lastCheckDate = Environment.env.searchInt("persist.background_update.last_check_date",0);
        long nextCheckTs = lastCheckDate*1000L+interval;
        saveNextUpdate(nextCheckTs);
        long now = System.currentTimeMillis();
        return now > nextCheckTs;
    }

    /**
     * Sets the flag without notifying sync, so a waiting run loop notices only when its wait ends.
     */
    public void cancelTask() {
        //Try to cancel if already in progress
        cancelled=true;
    }

    /**
     * Every launch marks the app foreground and saves the next check time. Only a return from the
     * background whose check time has already passed wakes the run loop.
     */
    @NotificationMethod(messages = {"app.launch", "app.launch_from_background"})
    public void onAppLaunch(NotificationCenter.AppMessage message) {
        foreground = true;
        boolean checkNow = false;
        // Check updates only if there are versions
        ArrayList<?> versions = Config.getArray(versionUrls);
        if (versions == null)
            return;
        for (Object updateObject : versions)
        {
            String versionUrl = getUpdateUrl(updateObject);
        }
        // updateNextCheckTime runs first, so the schedule is saved even on a cold launch.
        checkNow = updateNextCheckTime() && message.name.equals("app.launch_from_background");
        if (checkNow) {
            synchronized (sync) {
                sync.notify();//Update will be started
            }
        }
    }

    @NotificationMethod(messages = "app.exit")
    public void onExit() {
        // Cancels any work, wakes the run loop so it exits, and drops the instance so a later
        // scheduleUpdate starts a fresh thread.
        foreground = false;
        cancelled = true;
        synchronized (sync) {
            sync.notify();
        }
        instance = null;
    }

    @NotificationMethod(messages = "app.exit_to_background")
    public void onExitToBackground() {
        // Later checks are skipped until a launch notification sets foreground again.
        foreground = false;
    }

    @NotificationMethod(messages = "background_update.begin")
    public void onUpdateBegin() {
        // Has an effect only while run is waiting on sync; it then checks at once.
        synchronized (sync) {
            sync.notify();
        }
    }

    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        try {
            // An interrupt during the initial delay ends the thread.
            sleep(10000);//Initial delay to not do anything before app is started
        } catch (InterruptedException e) {
            return;
        }

        while (!cancelled) {

            // Wait until the next scheduled check or until woken up
            long sleepTime = getNextUpdate() - System.currentTimeMillis();
            // A time that is already past, or a next_update of 0, means the check happens right
            // away.
            if (sleepTime > 0) {
                try {
                    synchronized(sync) {
                        // The wait ends on timeout or on a notify from onUpdateBegin, onAppLaunch
                        // or onExit.
                        sync.wait(sleepTime);
                    }
                } catch (InterruptedException e) {
                    return; //App is exiting
                }
            }

            // onExit wakes the loop with this flag set, which ends the thread here.
            if (cancelled) {
                return;
            }

            // In the background no check is made, but the schedule below still moves forward.
            if( foreground ) {
                NotificationCenter.postNotification("background_update.check");
                NotificationCenter.postNotification("content_update.check");
                cancelled = false;
                // The in-progress flag is raised for the duration of the check.
                Environment.env.put("background_update_in_progress", true);
                boolean updatesAvailable = checkForUpdate();
                Environment.env.put("background_update_in_progress", false);
                NotificationCenter.postNotification("background_update.check_end",
                        "update_available", updatesAvailable);
            }

            // The next check is one interval from now, whether or not this pass checked or
            // succeeded.
            saveNextUpdate(System.currentTimeMillis() + interval);
        }
    }
}
