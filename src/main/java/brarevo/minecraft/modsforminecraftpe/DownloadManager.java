/*
 * Downloads files on background AsyncTasks and reports their progress and outcome to listeners.
 * startDownload builds a DownloadTask, records it in the tasks map under its URL, and runs it
 * through executeTask. The task holds a wake lock while it streams the body to a file. When it
 * ends, it checks an MD5 hash, or for image paths it copies the file into a public folder. Results
 * reach one global listener, filtered by downloadKeys, plus every listener registered per adapter.
 * The tasks map, both listener fields and downloadKeys are shared by the manager and all running
 * tasks through the singleton.
 */
package brarevo.minecraft.modsforminecraftpe;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import android.text.TextUtils;
import brarevo.minecraft.modsforminecraftpe.addons.AddonListAdapter;
import brarevo.minecraft.modsforminecraftpe.event.EventManager;
import utils.AnalyticsTracker;

public class DownloadManager {

    /**
     * Application-wide context, which stays valid for as long as the singleton lives; tasks use it
     * for strings, the User-Agent and Toasts.
     */
    public Context context = MyApplication.getAppContext();


    /**
     * Maps each download URL to a small HashMap whose "task" entry holds the DownloadTask; getTask
     * and taskFromMap unwrap that shape, and a task removes its own key when it finishes or is
     * cancelled.
     */
    public HashMap tasks = new HashMap();

    /**
     * Single global listener; startDownload replaces it on every call, so only the most recent
     * caller gets onResult for a rejected start, and success or progress reaches it only when the
     * key is in downloadKeys.
     */
    public DownloadListener listener;
    /**
     * Per-adapter listeners, keyed by adapter; setAdapterListener swaps in a fresh map rather than
     * changing this one, so a loop over the old map is never disturbed.
     */
    public Map<Object, DownloadListener> adapterListeners = null;
    private static DownloadManager instance;
    /**
     * URLs whose success and progress events the global listener wants; failure events (-1) skip
     * this filter.
     */
    public ArrayList<String> downloadKeys = new ArrayList<>();

    public DownloadManager() {
        context.getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the "task" entry is absent and when it holds something that is not a
     * DownloadTask, so callers only need a null check.
     */
    private DownloadTask taskFromMap(Map task) {
        if (task.containsKey("task") && task.get("task") instanceof DownloadTask) {
            return (DownloadTask) task.get("task");
        }
        return null;
    }

    /**
     * On API 11 and later, runs on the shared thread pool so that several downloads can proceed in
     * parallel; older devices fall back to execute(). Returns false when the pool rejects the
     * task, or on any other exception, such as a task that has already been executed, so callers
     * can roll back their bookkeeping.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> boolean executeTask(AsyncTask<T, ?, ?> task, T... params) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Lazily creates the single shared instance under the class lock, so concurrent first calls
     * still get the same object.
     */
    public static DownloadManager getInstance() {
        synchronized (DownloadManager.class) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }

                return instance;
            }
        }
    }


    /**
     * Cancels each registered task and empties the map. Each task's onCancelled later runs on the
     * main thread and finds its key already gone, so it skips the removal but still fires
     * onProgress(-1) on the global listener.
     */
    public void cancelAll() {
        if (tasks != null) {
            Iterator iterator = tasks.entrySet().iterator();

            while (iterator.hasNext()) {
                // Keys are URL strings, and they are looked up again through getTask so that
                // malformed entries yield null and are merely removed.
                AsyncTask task = this.getTask(String.valueOf(((Map.Entry) iterator.next()).getKey()));
                if (task != null) {
                    task.cancel(true);
                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Destroy Activity Cancel Task");
                }
                // Removing through the iterator keeps the loop valid; calling tasks.remove here
                // would throw ConcurrentModificationException.
                iterator.remove();
            }
        }
        tasks = new HashMap();
    }

    /**
     * Resolves to the app-specific external Downloads directory. getExternalFilesDir can return
     * null when external storage is unavailable, and getAbsolutePath would then throw.
     */
    public String getDownloadDir(Context context, String subFolder) {
        File downloadPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        return downloadPath.getAbsolutePath();
    }


    public String getFilePath(Context context, String subFolder, String fileUrl) {
        // Find Folder
        String downloadDir = getDownloadDir(context, subFolder);
        // Takes everything from the last slash onward, for example "/pack.mcaddon"; the next line
        // strips that leading slash.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf("/"), fileUrl.length());
        fileName = fileName.replace("/", "");
        downloadDir = downloadDir.endsWith("/") ? downloadDir : downloadDir + "/";

        String filePath = downloadDir + "/" + subFolder + "/";
        File downloadFileFolder = new File(filePath);
        if (!downloadFileFolder.exists()) {
            downloadFileFolder.mkdirs();
        }
        return filePath + fileName;
    }

    /**
     * Returns the DownloadTask registered for a URL, or null when none is registered.
     */
    public DownloadTask getTask(String entry) {
        if (!tasks.containsKey(entry)) {
            return null;
        }
        if (!(tasks.get(entry) instanceof HashMap)) {

        }

        return taskFromMap((Map) tasks.get(entry));
    }

    /**
     * Returns false for empty arguments. Otherwise it first looks for the bare file name directly
     * in the Downloads directory, then falls back to the subfolder path. That fallback goes
     * through getFilePath and may create the subfolder.
     */
    public boolean isDownloaded(Context context, String subFolder, String url) {
        if (TextUtils.isEmpty(subFolder) || TextUtils.isEmpty(url)) {
            return false;
        }
        File checkFolder = new File(getDownloadDir(context, "Download"));
        String fileName = url.substring(url.lastIndexOf("/"), url.length());
        fileName = fileName.replace("/", "");
        File result = new File(checkFolder, fileName);
        if (result.exists()) {
            return true;
        }
        String downloadedFilePath = getFilePath(context, subFolder, url);
        File downloadedFile = new File(downloadedFilePath);
        return downloadedFile.exists();
    }

    /**
     * A URL counts as running only while its task is registered and between onPreExecute and
     * completion or cancellation.
     */
    public boolean isRunning(String entry) {
        DownloadTask task = getTask(entry);
        if (task != null) {
            return task.running;
        }

        return false;
    }


    /**
     * Clears both the key filter and the global listener, so progress and results go only to
     * adapter listeners until setDownloadListener is called again.
     */
    public void resetListener() {

        downloadKeys = new ArrayList<>();
        this.listener = null;
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Reset Download Listener " + downloadKeys);
    }

    /**
     * Copies the caller's list, so later changes to it do not alter which keys are forwarded.
     */
    public void setDownloadListener(List<String> downloadKeys, DownloadListener listener) {
        this.downloadKeys = new ArrayList<>(downloadKeys);
        this.listener = listener;
        DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Set Download Listener + " + this.downloadKeys);
    }

    /**
     * A null listener is ignored rather than removing the adapter. Registering the same adapter
     * again replaces its previous listener.
     */
    public void setAdapterListener(AddonListAdapter adapter, DownloadListener listener) {
        if (listener != null) {
            HashMap<Object, DownloadListener> data = new HashMap<>();
            if (adapterListeners != null) {
                data.putAll(adapterListeners);
            }
            data.put(adapter, listener);
            this.adapterListeners = data;
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Set Download Listener for adapter + " + adapter);
        }
    }

    /**
     * The URL is both the map key and the only parameter passed to doInBackground, and it becomes
     * the task's key for every callback. A second download of the same URL replaces the earlier
     * map entry.
     */
    public boolean startDownload(String urlStr, String filePath, String hash, DownloadListener listener) {
        DownloadTask task = new DownloadTask(context, filePath, urlStr, hash);

        HashMap hashMap = new HashMap();
        hashMap.put("task", task);

        tasks.put(urlStr, hashMap);
        this.listener = listener;

        // If the executor refuses the task, the entry registered above is removed and the listener
        // hears onResult(false) at once, because no task callback will ever run.
        boolean result = executeTask(task, urlStr);
        if (!result) {
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Downloading Failed to start..  " + tasks.size() + " : " + urlStr);
            tasks.remove(urlStr);
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Downloading Failed to start..  " + tasks.size() + " : " + urlStr);
            if (listener != null) {
                listener.onResult(false, urlStr, null);
            }
        }
        return result;
    }

    /**
     * Returns true when no task is registered for the URL, treating it as already stopped.
     * Otherwise it returns AsyncTask.cancel, which is false when the task has already completed.
     */
    public boolean cancelTask(String urlStr) {
        AsyncTask task = getTask(urlStr);
        if (task == null) {
            return true;
        }
        return task.cancel(true);
    }

    /**
     * Runs one download: onPreExecute on the main thread, doInBackground on a worker, then
     * onProgressUpdate, and finally either onPostExecute or onCancelled on the main thread. The
     * result string is an error message, or null for success or cancellation.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        /**
         * Partial wake lock acquired in onPreExecute; onPostExecute and onCancelled each release
         * it, and exactly one of them runs per task.
         */
        private PowerManager.WakeLock wakeLock;
        private String filePath;
        private ArrayList destinations;
        /**
         * Expected MD5 of the file. null fails the download, and "PASS" in any case skips the
         * comparison.
         */
        private String md5Hash;
        /**
         * The download URL, echoed in every listener callback and used to remove the task from the
         * tasks map.
         */
        private String key;
        public boolean running;
        /**
         * Last percentage sent to listeners; onProgressUpdate only forwards values above it, so
         * listeners never see progress move backwards.
         */
        public Integer progress;

        public DownloadTask(Context context, String filePath, String key, String hash) {
            this.context = context;
            this.filePath = filePath;
            this.key = key;
            this.md5Hash = hash;
        }

        /**
         * Copies the file into "MCPE Addons" at the external storage root and returns the new
         * absolute path. With a null name, a source ending in ".png" keeps its own name, and
         * anything else becomes "Skin.png", so "/x/a.jpg" is saved as "Skin.png". A given name
         * lacking ".png" gets the suffix appended, for example "steve" becomes "steve.png".
         */
        private String copyToAddonsFolder(String dataPath, String fileName)
                throws IOException {
            String skinFileName = fileName;
            String directory = Environment.getExternalStorageDirectory().getAbsolutePath();
            File skinDirectory = new File(directory + "/MCPE Addons/");
            if (!skinDirectory.exists()) {
                skinDirectory.mkdirs();
            }
            File rootFile = new File(dataPath);
            if (skinFileName == null) {
                if (dataPath.endsWith(".png")) {
                    skinFileName = rootFile.getName();
                }
                if (skinFileName == null || skinFileName.length() == 0) {
                    skinFileName = "Skin.png";
                }
            } else if (!skinFileName.endsWith(".png")) {
                skinFileName = skinFileName.concat(".png");
            }
            File outputFile = new File(skinDirectory, skinFileName);
            FileInputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                inputStream = new FileInputStream(rootFile);
                outputStream = new FileOutputStream(outputFile);
                // Transfer data from the inputStream to the outputStream
                byte[] buffer = new byte[1024];
                int bytesRead;
                // Copies in 1 KB chunks until read returns -1 at end of file.
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                inputStream.close();
                // flush and close the output stream
                outputStream.flush();
                outputStream.close();
                return outputFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                // Errors are logged and rethrown, so notifySkinSaved sees the failure and reports
                // progress -1.
                Log.e("tag", e.getMessage());
                throw e;
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                throw e;
            } finally {
                // Closes the streams again on every exit path, including when the copy failed
                // before the explicit closes were reached.
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
        }


        /**
         * Runs on the main thread for image downloads. It publishes the copy to the media scanner
         * so it shows up in galleries, then tells the global listener about it, but only if the
         * URL is in downloadKeys. Adapter listeners get no callback on this path, on success or on
         * failure.
         */
        private void notifySkinSaved() {
            try {
                String destinationPath = copyToAddonsFolder(filePath, null);
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "SKINS :: " + filePath + " :: " + destinationPath);
                AddonUtils.scanMediaFile(context, destinationPath);
                Toast.makeText(context,
                        DownloadManager.this.context.getString(R.string.toast_save_to_photo_done),
                        Toast.LENGTH_SHORT).show();

                if (DownloadManager.this.downloadKeys != null && DownloadManager.this.listener != null) {
                    boolean isEqual = false;
                    for (String str : DownloadManager.this.downloadKeys) {
                        if (str.contentEquals(key)) {
                            isEqual = true;
                            break;
                        }
                    }
                    if (isEqual) {
                        DownloadManager.this.listener.onResult(true, key, destinationPath);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while copying or notifying is reported as progress -1 to the global
                // listener alone, without the downloadKeys check.
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onProgress(key, -1);
                }

            }
        }

        /**
         * Reads the whole response into memory before writing the file, so no partial file is
         * written when the read fails part way. An IOException is only logged, and the target name
         * is still returned, so the caller cannot tell success from failure by the result.
         */
        public String downloadImage(String url, String fileName) {
            String targetFileName = fileName;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {
                URL downloadUrl = new URL(url);
                URLConnection conn = downloadUrl.openConnection();
                conn.setRequestProperty("User-Agent",
                        ApiClient.getUserAgent(DownloadManager.this.context));
                bis = new BufferedInputStream(conn.getInputStream());
                byte[] buff = new byte[8192];
                ByteArrayOutputStream byteArr = new ByteArrayOutputStream();
                int len;
                while ((len = bis.read(buff)) != -1) {
                    byteArr.write(buff, 0, len);
                }
                fos = new FileOutputStream(new File(targetFileName));
                fos.write(byteArr.toByteArray());
                fos.close();
            } catch (IOException e) {
                DebugLog.logWarningMsg(DebugLog.getCallerTag(),
                        "DownloadManager] Error: " + e);
            } finally {
                try {
                    if (bis != null)
                        bis.close();
                    if (fos != null)
                        fos.close();
                } catch (IOException ignored) {
                }
            }
            return targetFileName;
        }

        /**
         * Paths ending in .png, .jpeg or .jpg go through the image branch; its return value is
         * ignored by onPostExecute, which takes the image branch from the same suffix test. Other
         * paths loop over every URL parameter in order. startDownload passes one.
         */
        @Override
        public String doInBackground(String... urls) {
            if (this.filePath != null && (this.filePath.endsWith(".png")
                    || this.filePath.endsWith(".jpeg")
                    || this.filePath.endsWith(".jpg"))) {
                return downloadImage(urls[0], this.filePath);
            }
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            int index = 0;
            int length = urls.length;
            String error = null;

            while (true) {
                if (index < length) {
                    try {
                        connection = (HttpURLConnection) new URL(urls[index]).openConnection();
                    } catch (Exception e) {
                        index++;
                        continue;
                    }

                    try {

                        connection.setRequestProperty("User-Agent",
                                ApiClient.getUserAgent(DownloadManager.this.context));
                        connection.connect();

                        // A non-200 response ends the whole task at once, with the status line as
                        // its result; any remaining URLs are not tried.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            String message = "Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage();
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (IOException ignored) {
                                }
                            }
                            if (input != null) {
                                input.close();
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                            return message;
                        }

                        int fileLength = connection.getContentLength();
                        input = connection.getInputStream();
                        // Without per-URL destinations, each URL writes to the same filePath, so a
                        // later URL overwrites an earlier one.
                        if (this.destinations != null) {
                            output = new FileOutputStream(String.valueOf(this.destinations.get(index)));
                        } else {
                            output = new FileOutputStream(filePath);
                        }


                        // download the file
                        byte[] data = new byte[1024];
                        long total = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // stop if the task was cancelled
                            if (isCancelled()) {
                                input.close();
                                try {
                                    output.close();
                                    if (input != null) {
                                        input.close();
                                    }
                                } catch (IOException ignored) {
                                }
                                if (connection != null) {
                                    connection.disconnect();
                                }
                                return null;
                            }
                            total += count;
                            // publishing the progress....
                            if (fileLength > 0) // only if total length is known
                            {
                                // Each URL owns an equal share of 0 to 100, using integer
                                // division. With one URL, 512 of 2048 bytes gives 100*512/2048 =
                                // 25. With two URLs, the second one at halfway gives 50*1 + 50/2 =
                                // 75. A server that sends no Content-Length (-1) gets no progress
                                // updates.
                                publishProgress((int) (100 / urls.length * index + 100 / urls.length * total / fileLength));
                            }
                            output.write(data, 0, count);
                        }
                    } catch (Throwable th) {
                        // a failing source is skipped, and its error is what the task returns
                        error = String.valueOf(th);
                    } finally {
                        try {
                            if (output != null)
                                output.close();
                            if (input != null)
                                input.close();
                        } catch (IOException ignored) {
                        }
                        connection.disconnect();
                    }
                    // Advanced after the finally block, so the next URL is tried even when this
                    // one threw.
                    index++;
                } else {
                    break;
                }
            }
            // null only when no URL produced an error; a URL whose connection could not be opened
            // is skipped without setting one.
            return error;
        }

        /**
         * Checks run in a fixed order, and the first failure stops the rest: the image branch, a
         * null hash, a missing file, a hash mismatch, then the download error. Failures toast,
         * send onProgress(-1) to the global listener without the key filter and to every adapter
         * listener, and log a "Download Failed" event.
         */
        @Override
        public void onPostExecute(String error) {
            wakeLock.release();
            progress = 100;
            running = false;
            // Removed before any listener runs, so a listener that checks isRunning or starts the
            // same URL again sees the slot free.
            if (tasks.containsKey(key)) {
                tasks.remove(key);
            }
            if (this.filePath.endsWith(".png") || this.filePath.endsWith(".jpeg") || this.filePath.endsWith(".jpg")) {
                notifySkinSaved();
                return;
            }
            if (this.md5Hash == null) {
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onProgress(key, -1);
                }
                if (DownloadManager.this.adapterListeners != null) {
                    for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                        DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                        ad.onProgress(key, -1);
                    }
                }
                // Gson's lenient parsing accepts the single-quoted JSON and yields a one-entry map
                // for the analytics event.
                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash empty'}", Map.class));
                return;
            }

            File downloadFile = new File(filePath);
            if (!downloadFile.exists()) {
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_not_found_file), Toast.LENGTH_LONG).show();
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onProgress(key, -1);
                }
                if (DownloadManager.this.adapterListeners != null) {
                    for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                        DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                        ad.onProgress(key, -1);
                    }
                }
                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'make file failed'}", Map.class));
                return;
            }
            try {
                // Reading and hashing the whole file can run out of memory on large downloads,
                // which is why this block catches OutOfMemoryError.
                String fileHash = AddonUtils.md5OfFile(filePath);
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Hash " + this.md5Hash + " :: " + fileHash);

                // The hash is checked before the download error. A failed download whose file
                // happens to match is still reported through the error branch below, and a
                // mismatch reports the hash error instead.
                if (!this.md5Hash.equalsIgnoreCase("PASS")) {
                    if (!this.md5Hash.equalsIgnoreCase(fileHash)) {
                        Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_invalid_hash), Toast.LENGTH_LONG).show();
                        if (DownloadManager.this.listener != null) {
                            DownloadManager.this.listener.onProgress(key, -1);
                        }
                        if (DownloadManager.this.adapterListeners != null) {
                            for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                                DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                                ad.onProgress(key, -1);
                            }
                        }
                        AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'md5 hash not matched'}", Map.class));
                        return;
                    }
                }

                if (error != null) {
                    Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_reason), Toast.LENGTH_LONG).show();
                    if (DownloadManager.this.listener != null) {
                        DownloadManager.this.listener.onProgress(key, -1);
                    }

                    if (DownloadManager.this.adapterListeners != null) {
                        for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                            DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                            ad.onProgress(key, -1);
                        }
                    }

                    Map failure = new HashMap();
                    failure.put("error", error);
                    AnalyticsTracker.getInstance().logCustomEvent("Download Failed", failure);
                } else {

                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Complete Exist Key " + key + " : " + DownloadManager.this.downloadKeys);

                    // The global listener gets the success only when it registered for this URL
                    // through setDownloadListener. Adapter listeners below get it for every URL.
                    if (DownloadManager.this.downloadKeys != null && DownloadManager.this.listener != null) {
                        boolean isEqual = false;
                        for (String str : DownloadManager.this.downloadKeys) {
                            if (str.contentEquals(key)) {
                                isEqual = true;
                                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Complete Exist Key " + key + " : " + str);
                                break;
                            }
                        }
                        if (isEqual) {
                            DownloadManager.this.listener.onResult(true, key, filePath);
                        }
                    }
                    if (DownloadManager.this.adapterListeners != null) {
                        for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                            DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                            ad.onResult(true, key, filePath);
                        }
                    }
                    Map success = new HashMap();
                    success.put("url", key);
                    AnalyticsTracker.getInstance().logCustomEvent("Download Success", success);
                    // The download event is sent from a new thread, off the main thread this
                    // method runs on; its outcome is only logged.
                    new Thread() {
                        @Override
                        public void run() {
                            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Event Action Download ");
                            HashMap extras = new HashMap();
                            extras.put("action_id", "download");
                            EventManager.getInstance().sendAction(extras, new EventManager.EventCallback() {
                                @Override
                                public void onResult(boolean success, String msg, Object params) {
                                    DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Event Action Result :: " + success + " :: " + params);
                                }
                            });
                        }
                    }.start();

                }
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), " Download ::: " + filePath);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                Toast.makeText(context, DownloadManager.this.context.getString(R.string.error_download_oom), Toast.LENGTH_LONG).show();
                if (DownloadManager.this.listener != null) {
                    DownloadManager.this.listener.onProgress(key, -1);
                }
                if (DownloadManager.this.adapterListeners != null) {
                    for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                        DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                        ad.onProgress(key, -1);
                    }
                }
                AnalyticsTracker.getInstance().logCustomEvent("Download Failed", new Gson().fromJson("{'error':'Out of memory'}", Map.class));
            }
        }


        /**
         * Runs on the main thread with values from publishProgress. Only increases are forwarded:
         * after 25 is sent, a repeated 25 is dropped and 26 goes through. Adapter listeners get
         * every increase, and the global listener only gets them for URLs in downloadKeys.
         */
        @Override
        public void onProgressUpdate(Integer... progresses) {
            super.onProgressUpdate(progresses);
            if (progress < progresses[0]) {
                progress = progresses[0];
                if (DownloadManager.this.downloadKeys != null && DownloadManager.this.listener != null) {
                    boolean isEqual = false;
                    for (String str : DownloadManager.this.downloadKeys) {
                        if (str.contentEquals(key)) {
                            isEqual = true;
                            break;
                        }
                    }
                    if (isEqual) {
                        DownloadManager.this.listener.onProgress(key, progress);
                    }
                }
                if (DownloadManager.this.adapterListeners != null) {
                    for (Object lsn : DownloadManager.this.adapterListeners.keySet()) {
                        DownloadListener ad = DownloadManager.this.adapterListeners.get(lsn);
                        ad.onProgress(key, progress);
                    }
                }
                DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Download onProgressUpdate " + progress);
            }

        }

        /**
         * Called instead of onPostExecute after cancel(true). It resets progress, frees the tasks
         * slot and signals -1 to the global listener only; adapter listeners are not told.
         */
        @Override
        public void onCancelled() {
            wakeLock.release();
            progress = 0;
            running = false;
            if (tasks.containsKey(key)) {
                tasks.remove(key);
            }
            DebugLog.logWarningMsg(DebugLog.getCallerTag(), "Destroy Activity Download Canceled ::: " + filePath);
            if (DownloadManager.this.listener != null) {
                if (key != null) {
                    DownloadManager.this.listener.onProgress(key, -1);
                }
            }
        }

        /**
         * Runs on the main thread before doInBackground, so the wake lock exists before
         * onPostExecute or onCancelled tries to release it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
            // Starting at 0 lets the first positive percentage pass the increase check in
            // onProgressUpdate.
            progress = 0;
            running = true;
        }
    }

    /**
     * Callbacks arrive on the main thread. onProgress uses -1 for failure or cancellation and 0 to
     * 100 for progress; onResult carries the saved path on success, and null when startDownload
     * could not start the task.
     */
    public interface DownloadListener {

        public void onResult(boolean status, String url, String filePath);

        public void onProgress(String url,
                               Integer progress);
    }
}
