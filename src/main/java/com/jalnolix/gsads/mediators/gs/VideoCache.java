/*
 * Downloads one ad's end-card zip and video into the app cache directory, and tracks every file it
 * creates so the next ad can delete them. requestVideo has to come first, because it sets the
 * context that getCacheRoot needs and the request id. It then reads the saved file list and
 * response, and either reuses a response that isCacheValid accepts or fetches one over HTTP. Both
 * paths take the ids and URLs from the JSON and call downloadAssets, which writes .tmp files,
 * renames them, unzips the end card into a folder named by finalId, and reports through the
 * callback. State persists in gsadscache.txt (tracked paths), gsadscache_data1.txt (response JSON)
 * and gsadscache_data2.txt (timestamp in ms). clear removes the tracked files, and reset marks the
 * saved response stale.
 */
package com.jalnolix.gsads.mediators.gs;

import android.content.Context;

import com.jalnolix.gsads.AdLoadCallback;
import com.jalnolix.gsservices.settings.AdsSettings;
import com.jalnolix.gsservices.settings.SettingsStore;
import com.jalnolix.gsservices.utils.BackgroundTask;
import com.jalnolix.gsservices.utils.HttpCallback;
import com.jalnolix.gsservices.utils.HttpRequest;
import com.jalnolix.gsservices.utils.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class VideoCache {

    public GsInhouseMediator integration;
    public String videoId;
    public String finalId;
    public String videoUrl;
    public String finalUrl;
    public Context context;
    /**
     * Paths created by downloads and unzips, in creation order; clear depends on this order, and
     * the list is persisted in gsadscache.txt.
     */
    public List<File> cachedFiles;
    public String requestId;
    /**
     * The last bid response JSON; it is null until loaded or fetched, and together with
     * cacheTimestamp (epoch ms) it decides whether the response is reused.
     */
    public String cacheJson;
    public Long cacheTimestamp;

    public VideoCache(GsInhouseMediator gs) {
        integration = gs;
        cachedFiles = new LinkedList<File>();
        cacheJson = null;
        cacheTimestamp = null;
    }

    /**
     * Deletes every tracked file, then writes the now-empty list to disk; entries are deleted
     * in reverse list order, so a directory's files, recorded after it, are removed first.
     */
    public void clear() {
        int cachedDirs = 0;
        int cachedFilesCount = 0;
        Collections.reverse(cachedFiles);
        for (File f : cachedFiles) {
            if (f.isDirectory())
                cachedDirs++;
            else
                cachedFilesCount++;
            // A failed delete is only logged; the entry is still dropped below, so that file is no
            // longer tracked.
            boolean deleted = f.delete();
            if (!deleted) {
                Logger2.log("Failed to remove: " + f.getAbsolutePath());
            }
        }
        cachedFiles = new LinkedList<File>();
        Logger2.log("Cleared cache, removed " + cachedFilesCount + " files and " + cachedDirs + " dirs");
        // Persisting the empty list keeps a later loadCacheFileList from re-adding the deleted
        // paths.
        saveCacheFileList();
    }

    /**
     * Marks the saved response stale: a timestamp of 0 gives an age equal to all the time since
     * the epoch, which isCacheValid compares against maxGsCacheTime.
     */
    public void reset() {
        cacheTimestamp = new Long(0);
        cacheJson = "";
        saveCacheData();
    }

    /**
     * Streams url into fileName in 8 KB chunks. Any exception is logged and returns false, and the
     * connection is disconnected on both the success and failure paths.
     */
    public boolean downloadFile(String url, String fileName) {
        Logger2.log("Downloading: " + url);
        int count;
        try {
            URL asset = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) asset.openConnection();
            OutputStream output = null;
            try {
                InputStream input = new BufferedInputStream(urlConnection.getInputStream());
                output = new FileOutputStream(new File(fileName));
                byte data[] = new byte[8192];
                int total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }
                // total / 1024 / 1024 is integer division before the final step, so 3,500,000
                // bytes gives 3417, then 3417 / 1024.0 = 3.337, logged as 3.34.
                double mb = total / 1024 / 1024.0;
                Logger2.log("Downloaded url: " + Math.round(mb * 100) / 100.0 + " MB");
                output.close();
            } catch (Throwable e) {
                urlConnection.disconnect();
                if (output != null)
                    output.close();
                // Rethrown after cleanup so the outer catch turns it into a false return.
                throw e;
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            Logger2.log("Failed to download " + url + ":");
            return false;
        }
        return true;
    }

    /**
     * Fetches or reuses the current ad's end-card zip and video, then calls onLoaded or onFailed
     * on onAdReady.
     */
    public void downloadAssets(final AdLoadCallback onAdReady) {
        Logger2.log("Downloading endcard: " + finalUrl);
        String root = getCacheRoot();
        // Downloads land in .tmp files and are renamed only after downloadFile succeeds, so a file
        // under its final .zip or .mp4 name comes from a full download.
        final String finalTemp = root + "/" + finalId + ".zip.tmp";
        final String finalDownloaded = root + "/" + finalId + ".zip";
        final String videoTemp = root + "/" + videoId + ".mp4.tmp";
        final String videoDownloaded = root + "/" + videoId + ".mp4";
        // The ids come from the response JSON, so each derived path must resolve under the cache
        // root. For example, finalId "../x" resolves above it, and the load fails before anything
        // is written.
        if (!isInsideDirectory(root, finalTemp) || !isInsideDirectory(root, finalDownloaded)
                || !isInsideDirectory(root, videoTemp) || !isInsideDirectory(root, videoDownloaded)
                || !isInsideDirectory(root, root + "/" + finalId + "/")) {
            Logger2.error("Asset ids resolve outside of cache dir: " + finalId + " / " + videoId);
            onAdReady.onFailed("Invalid asset id");
            return;
        }
        File zipCheck = new File(finalDownloaded);
        File videoCheck = new File(videoDownloaded);
        // Reuse happens only when cacheZips is on and both files exist. The zip is re-extracted
        // each time, and a failed extraction falls through to a full re-download.
        if (zipCheck.exists() && AdsSettings.cacheZips && videoCheck.exists()) {
            try {
                Logger2.log("!!! Using cached zip");
                unzip(finalDownloaded, getCacheRoot() + "/" + finalId + "/");
                onAdReady.onLoaded();
                return;
            } catch (Exception e) {
                Logger2.error("Failed to use cached zip: " + e.getMessage());
            }
        }
        // Deletes the previous ad's tracked files before downloading, so only the current ad's
        // assets are tracked on disk.
        clear();
        try {
            Logger2.log("!!! Downloading final pack");
            boolean downloaded = downloadFile(finalUrl, finalTemp);
            if (!downloaded) {
                Logger2.log("Failed to download final");
                onAdReady.onFailed("Failed to download final");
                return;
            }
            File tempFinal = new File(finalTemp);
            File actualFinal = new File(finalDownloaded);
            tempFinal.renameTo(actualFinal);
            unzip(finalDownloaded, getCacheRoot() + "/" + finalId + "/");
            // Without cacheZips, the zip is removed after extraction, so the next isCacheValid,
            // which requires the zip, fails and a fresh response is fetched.
            if (!AdsSettings.cacheZips) {
                File checkFinal = new File(finalDownloaded);
                if (checkFinal.exists()) {
                    boolean deleted = checkFinal.delete();
                    Logger2.log("Deleted cache file: " + deleted);
                }
            } else {
                cachedFiles.add(new File(finalDownloaded));
            }
            downloaded = downloadFile(videoUrl, videoTemp);
            if (!downloaded) {
                Logger2.log("Failed to download video");
                onAdReady.onFailed("Failed to download video");
                return;
            }
            File tempVideo = new File(videoTemp);
            File actualVideo = new File(videoDownloaded);
            tempVideo.renameTo(actualVideo);
            cachedFiles.add(new File(videoDownloaded));
            Logger2.log("Download finished");
            // The list is written only after both downloads succeed; earlier returns leave the new
            // entries in memory until the next save.
            saveCacheFileList();
            onAdReady.onLoaded();
        } catch (Exception e) {
            onAdReady.onFailed(e.getMessage());
        }
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. A path equal to the base
     * counts as inside, and the separator suffix keeps "/cache-other" from matching "/cache". An
     * I/O error counts as outside.
     */
    private static boolean isInsideDirectory(String directory, String path) {
        try {
            String base = new File(directory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Extracts zipFile into targetDirectory and records each created file and directory for later
     * removal; errors inside the loop are logged and then thrown.
     */
    public void unzip(String zipFile, String targetDirectory) throws IOException {
        int size;
        byte[] buffer = new byte[8192];
        // The target directory is recorded before its contents, so clear's reverse order deletes
        // it last, once it is empty.
        cachedFiles.add(new File(targetDirectory));
        int totalSize = 0;
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                int thisSize = 0;
                File unzipFile = new File(targetDirectory, ze.getName());
                // Reject entries that would land outside the target directory
                if (!isInsideDirectory(targetDirectory, unzipFile.getPath())) {
                    throw new SecurityException("File '" + targetDirectory + "' doesn't match a canonical path: " + unzipFile.getCanonicalPath());
                }
                File unzipDirectory = (ze.isDirectory()) ? unzipFile : unzipFile.getParentFile();
                if (!unzipDirectory.isDirectory() && !unzipDirectory.mkdirs()) {
                    throw new FileNotFoundException("Can't create needed dir " + unzipDirectory.getAbsolutePath());
                }
                if (!ze.isDirectory()) {
                    // The file is tracked before it is written, so a partly extracted file is
                    // still deleted by clear.
                    cachedFiles.add(unzipFile);
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    try {
                        while ((size = zis.read(buffer)) != -1) {
                            totalSize += size;
                            thisSize += size;
                            fout.write(buffer, 0, size);
                        }
                    } finally {
                        fout.close();
                    }
                    Logger2.log("Extracted: " + ze.getName() + " / " + thisSize);
                } else {
                    cachedFiles.add(unzipDirectory);
                }
            }
        } catch (Exception e) {
            Logger2.error("Exception while extracting zip: " + e.getMessage());
            // Every failure, including the path check's SecurityException, becomes an IOException
            // with the original as its cause; the finally block still closes the stream.
            throw new IOException(e.getMessage(), e);
        } finally {
            zis.close();
        }

        double mb = totalSize / 1024 / 1024.0;
        Logger2.log("Unzipped size: " + Math.round(mb * 100) / 100.0 + " MB");
    }

    public String getVideoId() {
        return videoId;
    }

    public String getFinalId() {
        return finalId;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Needs the context set by requestVideo. It prefers the canonical path so it matches the paths
     * isInsideDirectory compares, and falls back to the absolute path when that fails.
     */
    public final String getCacheRoot() {
        String cacheRoot = context.getCacheDir().getAbsolutePath();
        try {
            cacheRoot = context.getCacheDir().getCanonicalPath();
        } catch (Exception e) {
            Logger2.log("GetRootCacheDir: excption when calculating canonical root cache dir: " + e.getMessage());
        }
        return cacheRoot;
    }

    /**
     * True only for cache data younger than maxGsCacheTime seconds whose zip and video are both
     * on disk.
     */
    public boolean isCacheValid() {
        if (cacheJson == null || cacheTimestamp == null) {
            return false;
        }
        // Age in whole seconds; for example, a response saved 90,500 ms ago is 90 s old.
        long diffSec = (Calendar.getInstance().getTimeInMillis() - cacheTimestamp) / 1000;
        if (diffSec > AdsSettings.maxGsCacheTime) {
            return false;
        }
        try {
            JSONObject responseJson = new JSONObject(cacheJson);
            // Missing keys or unparsable JSON throw here and end as false, so a damaged saved
            // response forces a new fetch.
            String fId = responseJson.getString("final_id");
            String vId = responseJson.getString("video_id");
            String cachePath = getCacheRoot();
            String finalPath = cachePath + "/" + fId + ".zip";
            String videoPath = cachePath + "/" + vId + ".mp4";
            File zipCheck = new File(finalPath);
            File videoCheck = new File(videoPath);
            if (zipCheck.exists() && videoCheck.exists()) {
                Logger2.log("Using GI cache");
                return true;
            }
        } catch (Exception e) {
            Logger2.log("Cache broken, cant parse json: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns without reading when SettingsStore.ready is set, so cacheJson and cacheTimestamp
     * keep their in-memory values.
     */
    public void loadCacheData() {
        if (SettingsStore.ready)
            return;

        try {
            File cacheFile = new File(getCacheRoot(), "gsadscache_data1.txt");
            BufferedReader br = new BufferedReader(new FileReader(cacheFile));
            String line = "";
            String res = "";
            // Lines are joined with no separator, which keeps JSON that was written on one line
            // intact.
            while ((line = br.readLine()) != null) {
                res += line;
            }
            Logger2.log("Readed cache data: " + res);
            br.close();
            cacheJson = res;

            File timestampFile = new File(getCacheRoot(), "gsadscache_data2.txt");
            br = new BufferedReader(new FileReader(timestampFile));
            line = "";
            res = "";
            while ((line = br.readLine()) != null) {
                res += line;
            }
            br.close();
            // An unparsable timestamp throws after cacheJson has already been replaced, so
            // cacheTimestamp keeps its earlier value.
            cacheTimestamp = Long.parseLong(res);
            Logger2.log("Readed cache ts: " + cacheTimestamp);
        } catch (Exception e) {
            Logger2.log("Failed to read cache list: " + e.getMessage());
        }
    }

    /**
     * Appends to the in-memory list without emptying it, so calling this twice before a clear
     * tracks each path twice.
     */
    public void loadCacheFileList() {
        try {
            File cacheFileListFile = new File(getCacheRoot(), "gsadscache.txt");
            BufferedReader br = new BufferedReader(new FileReader(cacheFileListFile));
            String line = "";
            while ((line = br.readLine()) != null) {
                cachedFiles.add(new File(line));
            }
            Logger2.log("Readed cache file: " + cachedFiles.size());
            br.close();
        }
        catch(Exception e) {
            Logger2.log("Failed to read cache list: " + e.getMessage());
        }
    }

    /**
     * Overwrites both files; the timestamp is written as decimal milliseconds, which loadCacheData
     * reads back with parseLong.
     */
    public void saveCacheData() {
        try {
            File cacheFile = new File(getCacheRoot(), "gsadscache_data1.txt");
            PrintWriter printWriter = new PrintWriter(new FileOutputStream(cacheFile, false));
            printWriter.print(cacheJson);
            Logger2.log("Written cache data: " + cacheJson.length());
            printWriter.close();

            File timestampFile = new File(getCacheRoot(), "gsadscache_data2.txt");
            printWriter = new PrintWriter(new FileOutputStream(timestampFile, false));
            printWriter.print(cacheTimestamp);
            Logger2.log("Written cache ts: " + cacheTimestamp);
            printWriter.close();
        } catch (Exception e) {
            Logger2.log("Failed to write cache data: " + e.getMessage());
        }
    }

    /**
     * Writes one absolute path per line in list order, the format loadCacheFileList reads back.
     */
    public void saveCacheFileList() {
        try {
            File cacheFileListFile = new File(getCacheRoot(), "gsadscache.txt");
            PrintWriter printWriter = new PrintWriter(new FileOutputStream(cacheFileListFile, false));
            for (File f : cachedFiles) {
                printWriter.println(f.getAbsolutePath());
            }
            Logger2.log("Written cache file: " + cachedFiles.size());
            printWriter.close();
        }
        catch(Exception e) {
            Logger2.log("Failed to write cache list: " + e.getMessage());
        }
    }

    public void requestVideo(final Context c, final String requestUrl, final AdLoadCallback callback) {
        Logger2.log("Requesting video with request: " + requestUrl);
        requestId = requestUrl;
        // getCacheRoot reads this context, so every disk method below depends on this assignment
        // happening first.
        context = c;

        // Both loads run before isCacheValid, because it reads the cachedFiles-free fields
        // cacheJson and cacheTimestamp that loadCacheData fills.
        loadCacheFileList();
        loadCacheData();
        if (isCacheValid()) {
            // Runs on a BackgroundTask because downloadAssets performs blocking network and file
            // I/O.
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject responseJson = new JSONObject(cacheJson);
                        // With SettingsStore.ready set, both URLs come from lastUrl plus a suffix,
                        // for example base "ad1" gives "ad1.mp4" and "ad1.zip"; the ids still come
                        // from the JSON.
                        if (SettingsStore.ready) {
                            videoUrl = SettingsStore.lastUrl + ".mp4";
                            finalUrl = SettingsStore.lastUrl + ".zip";
                        }
                        else {
                            videoUrl = responseJson.getString("video");
                            finalUrl = responseJson.getString("final");
                        }
                        videoId = responseJson.getString("video_id");
                        finalId = responseJson.getString("final_id");
                        Logger2.log("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);
                        downloadAssets(callback);
                    } catch (Exception e) {
                        // Any failure deletes the tracked files and marks the saved response
                        // stale, so the next request starts from a fresh fetch.
                        clear();
                        reset();
                        callback.onFailed(e.getMessage());
                    }
                }
            });
        }
        else {
            // The query carries the integration's ad id, the request id as given, and the screen
            // size in pixels.
            String URL = AdsSettings.gsVideoUrl + "app=" + integration.getAdId()
                    + "&req_id=" + requestUrl
                    + "&w=" + context.getResources().getDisplayMetrics().widthPixels
                    + "&h=" + context.getResources().getDisplayMetrics().heightPixels
                    + "&p=gp";
            Logger2.log("URL for video: " + URL);

            new HttpRequest(URL)
                    .execute(true, new HttpCallback() {
                @Override
                public void onSuccess(final String data) {
                    try {
                        JSONObject responseJson = new JSONObject(data);
                        if (SettingsStore.ready) {
                            videoUrl = SettingsStore.lastUrl + ".mp4";
                            finalUrl = SettingsStore.lastUrl + ".zip";
                        }
                        else {
                            videoUrl = responseJson.getString("video");
                            finalUrl = responseJson.getString("final");
                        }

                        videoId = responseJson.getString("video_id");
                        finalId = responseJson.getString("final_id");
                        Logger2.log("GI inhouse Ids: " + videoId + " / " + finalId + " video url: " + videoUrl + " with final: " + finalUrl);
                        downloadAssets(callback);

                        // Saved only after downloadAssets returns, whether or not it succeeded;
                        // isCacheValid later reuses this response only if both files exist.
                        cacheJson = data;
                        cacheTimestamp = Calendar.getInstance().getTimeInMillis();
                        saveCacheData();
                    } catch (Exception e) {
                        clear();
                        reset();
                        callback.onFailed(e.getMessage());
                    }
                }

                @Override
                public void onError(String err) {
                    // An HTTP error gets the same cleanup as a parsing failure before it is
                    // reported.
                    clear();
                    reset();
                    callback.onFailed(err);
                }
            });
        }
    }
}
